/*
 * Exposes the runtime's clearJournal as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class ClearJournalRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.clearJournal() } }
