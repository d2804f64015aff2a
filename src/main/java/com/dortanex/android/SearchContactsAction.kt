/*
 * Adapts runtime.searchContacts into a suspend (String) -> List<ContactRecord> function, returning
 * its matches unchanged.
 */
package com.dortanex.android

import com.dortanex.core.ContactRecord

internal class SearchContactsAction(private val runtime: DortanexRuntime) : suspend (String) -> List<ContactRecord> {
    override suspend fun invoke(query: String): List<ContactRecord> = runtime.searchContacts(query)
}
