/*
 * Adapts runtime.saveContact into a suspend function returning whatever record the runtime gives
 * back for the draft.
 */
package com.dortanex.android

import com.dortanex.core.ContactRecord

internal class SaveContactAction(private val runtime: DortanexRuntime) : suspend (ContactRecord) -> ContactRecord {
    override suspend fun invoke(draft: ContactRecord): ContactRecord = runtime.saveContact(draft)
}
