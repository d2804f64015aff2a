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
class EmailsScreenLambda13(
    private val action0: () -> Unit,
    private val action1: suspend () -> List<EmailAccountRecord>,
    private val action2: suspend (EmailAccountRecord, String, String) -> Unit,
    private val action3: suspend () -> List<EmailMessageRecord>,
    private val action4: suspend () -> String,
    private val action5: suspend () -> String,
    private val action6: suspend () -> EmailReportRecord?,
    private val action7: suspend (String) -> EmailDraftRecord?,
    private val action8: suspend (EmailDraftRecord) -> Unit,
    private val action9: suspend (String) -> String,
    private val action10: () -> String,
    private val value11: Int,
    private val value12: Int,
) {
    // value11 and value12 are captured but Compose passes its own.
    @Composable
    fun invoke() {
        EmailsScreen(action0, action1, action2, action3, action4, action5, action6, action7, action8, action9, action10)
    }
}
