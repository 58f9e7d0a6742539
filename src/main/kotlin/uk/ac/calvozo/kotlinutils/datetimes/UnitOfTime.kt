/*
 * Fixed millisecond lengths of time units, each derived from the one before.
 */
package uk.ac.calvozo.kotlinutils.datetimes

enum class UnitOfTime(val millis: Long) {
  Seconds(1000),
  Minutes(Seconds.millis * 60),
  Hours(Minutes.millis * 60),
  Days(Hours.millis * 24),
}
