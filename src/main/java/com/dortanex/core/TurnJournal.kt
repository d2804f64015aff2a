/*
 * Every method is synchronized on the journal, and add and clear return a copy of the resulting
 * list.
 */
package com.dortanex.core

import kotlin.collections.ArrayDeque

/** Keeps the most recent turns, newest first. */
class TurnJournal(private val capacity: Int = 40) {
    private val items = ArrayDeque<TurnRecord>()

    @Synchronized
    fun add(record: TurnRecord): List<TurnRecord> {
        items.addFirst(record)
        // Drops the oldest turns from the tail until at most capacity remain.
        while (items.size > capacity) items.removeLast()
        return items.toList()
    }

    @Synchronized
    fun clear(): List<TurnRecord> {
        items.clear()
        return emptyList()
    }

    @Synchronized
    fun snapshot(): List<TurnRecord> = items.toList()
}
