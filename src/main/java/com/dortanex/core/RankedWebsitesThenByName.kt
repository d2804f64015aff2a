/*
 * Adds a tie-breaker to an existing comparator over pairs whose first item is a WebsiteRecord.
 * When the base comparator reports equal, names are compared after Locale.ROOT lowercasing, so
 * case is ignored.
 */
package com.dortanex.core

import java.util.Locale

internal class RankedWebsitesThenByName(private val base: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = base.compare(a, b)
        if (result == 0) {
            // The casts run only on ties, so an element that is not such a pair throws a
            // ClassCastException there.
            val siteA = (a as Pair<*, *>).first as WebsiteRecord
            val siteB = (b as Pair<*, *>).first as WebsiteRecord
            result = compareValues(
                siteA.nom.lowercase(Locale.ROOT),
                siteB.nom.lowercase(Locale.ROOT),
            )
        }
        return result
    }
}
