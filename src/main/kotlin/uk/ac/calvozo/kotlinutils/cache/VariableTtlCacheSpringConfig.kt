/*
 * Registers components from the cache package and its subpackages with Spring through component
 * scanning.
 */
package uk.ac.calvozo.kotlinutils.cache

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan("uk.ac.calvozo.kotlinutils.cache")
class VariableTtlCacheSpringConfig {
}
