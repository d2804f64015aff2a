package com.dortanex.android.ui

import androidx.compose.runtime.Composable
import com.dortanex.core.EmailAccountRecord
import com.dortanex.core.EmailDraftRecord
import com.dortanex.core.EmailMessageRecord
import com.dortanex.core.EmailReportRecord

/**
 * Bundles the captured callbacks and two ints so the composable body can run again later; invoke
 * forwards the callbacks unchanged, in order.
 */
class EmailsScreenCall(
    private val onBack: () -> Unit,
    private val accounts: suspend () -> List<EmailAccountRecord>,
    private val saveAccount: suspend (EmailAccountRecord, String, String) -> Unit,
    private val messages: suspend () -> List<EmailMessageRecord>,
    private val sync: suspend () -> String,
    private val report: suspend () -> String,
    private val latestReport: suspend () -> EmailReportRecord?,
    private val draft: suspend (String) -> EmailDraftRecord?,
    private val saveDraft: suspend (EmailDraftRecord) -> Unit,
    private val sendDraft: suspend (String) -> String,
    private val providerNotice: () -> String,
    private val changedFlags: Int,
    private val changedFlags1: Int,
) {
    // changedFlags and changedFlags1 are captured but Compose passes its own.
    @Composable
    fun invoke() {
        EmailsScreen(onBack, accounts, saveAccount, messages, sync, report, latestReport, draft, saveDraft, sendDraft, providerNotice)
    }
}
