package uk.ac.calvozo.kotlinutils.helpers

import java.time.LocalDate

val LocalDate.british: String
    get() {
        // Uses JavaTime's UK formatter and throws if the result is null.
        return JavaTime.dateUkFormatFormatter.format(this)!!
    }
