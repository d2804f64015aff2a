/*
 * Breaks ties from the base comparator on pairs holding a WebsiteRecord by visitCount.
 */
package com.dortanex.core

internal class RankedWebsitesThenByVisitsDescending(private val base: Comparator<Any>) :
    Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val result = base.compare(a, b)
        if (result != 0) return result
        val siteA = (a as Pair<*, *>).first as WebsiteRecord
        val siteB = (b as Pair<*, *>).first as WebsiteRecord
        // The arguments are swapped, so higher visit counts sort first.
        return compareValues(siteB.visitCount, siteA.visitCount)
    }
}
