package com.dortanex.core

/**
 * Tri "ranked" : par score (second élément de la paire) décroissant.
 */
internal class RankedWebsitesByScoreDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val (_, scoreA) = a as Pair<*, *>
        val (_, scoreB) = b as Pair<*, *>
        // Comparing B before A gives descending order; null scores therefore sort last.
        return compareValues(scoreB as Comparable<*>?, scoreA as Comparable<*>?)
    }
}
