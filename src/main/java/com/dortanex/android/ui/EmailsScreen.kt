/*
 * Compose screen for mail accounts, fetched messages, reply drafts and sending. EmailsScreen holds
 * all the state and gets every piece of data through the suspend lambdas it is given. A refresh
 * counter drives loading, so any step that bumps it reloads the accounts, the messages and the
 * latest report. The screen shows one view at a time, in priority order: the account editor, then
 * the draft editor, then the main list, with the send confirmation dialog drawn over the list. The
 * two editor composables only build records from their fields and hand them back through
 * callbacks; they are never given the data lambdas.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortanex.core.EmailAccountRecord
import com.dortanex.core.EmailDraftRecord
import com.dortanex.core.EmailMessageRecord
import com.dortanex.core.EmailReportRecord
import kotlinx.coroutines.launch

/**
 * The screen keeps no storage of its own. Sync and report return a string that becomes the notice.
 * providerNotice is a plain function called on every recomposition, not a suspend call.
 */
@Composable
fun EmailsScreen(onBack: () -> Unit, accounts: suspend () -> List<EmailAccountRecord>, saveAccount: suspend (EmailAccountRecord, String, String) -> Unit, messages: suspend () -> List<EmailMessageRecord>, sync: suspend () -> String, report: suspend () -> String, latestReport: suspend () -> EmailReportRecord?, draft: suspend (String) -> EmailDraftRecord?, saveDraft: suspend (EmailDraftRecord) -> Unit, sendDraft: suspend (String) -> String, providerNotice: () -> String) {
    var accountList by remember { mutableStateOf<List<EmailAccountRecord>>(emptyList()) }
    var messageList by remember { mutableStateOf<List<EmailMessageRecord>>(emptyList()) }
    var latest by remember { mutableStateOf<EmailReportRecord?>(null) }
    // Some states are kept both as MutableState holders and as delegated vars. The holders can
    // then be passed to the save and send calls below, which write these states directly.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Reload trigger. The effect below is keyed on this value, so every increment starts a fresh
    // load, and the first composition loads once at 0.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    var editingAccount by remember { mutableStateOf<EmailAccountRecord?>(null) }
    val accountEditorState = remember { mutableStateOf(false) }
    var showAccountEditor by accountEditorState
    val draftState = remember { mutableStateOf<EmailDraftRecord?>(null) }
    var editingDraft by draftState
    val confirmationState = remember { mutableStateOf<EmailDraftRecord?>(null) }
    var sendConfirmation by confirmationState
    val scope = rememberCoroutineScope()
    // Runs an action, shows its result (or error) as notice, then triggers a reload.
    fun runAction(action: suspend () -> String) { scope.launch { busy = true; notice = runCatching { action() }.fold(onSuccess = { it }, onFailure = { it.message ?: "Action impossible." }); busy = false; refresh += 1 } }
    // The three loads run one after another, and each failure is contained: a throwing accounts()
    // gives an empty list but messages and the report still load. If refresh changes mid-load,
    // LaunchedEffect cancels this run and starts over.
    LaunchedEffect(refresh) { accountList = runCatching { accounts() }.getOrElse { emptyList() }; messageList = runCatching { messages() }.getOrElse { emptyList() }; latest = runCatching { latestReport() }.getOrNull() }
    // This returns early, so while the account editor is open the draft editor, the dialog and the
    // list are not composed. The editor's remembered fields are therefore dropped on close, and
    // each opening starts from editingAccount.
    if (showAccountEditor) {
        // A failed save leaves the editor open, without a reload or a notice.
        EmailAccountEditor(editingAccount, onBack = { showAccountEditor = false }) { account, password, oauthToken ->
            scope.launch { runCatching { saveAccountAndClose(saveAccount, account, password, oauthToken, accountEditorState, refreshState) } }
        }
        return
    }
    // The draft is saved before the confirmation opens; a failed save leaves the editor open. Nothing is
    // sent here; only the dialog's confirm button calls sendDraft, with the edited copy's uid.
    editingDraft?.let { currentDraft -> EmailDraftEditor(currentDraft, onBack = { editingDraft = null }, onSave = { updated -> scope.launch { runCatching { saveDraftAndClose(saveDraft, updated, draftState, refreshState) } } }, onSend = { updated -> scope.launch { runCatching { saveDraftAndConfirm(saveDraft, updated, draftState, confirmationState) } } }); return }
    // The dialog only appears once neither editor is open, because both branches above return
    // first. Cancel and outside taps only clear sendConfirmation; the saved draft stays as it is.
    sendConfirmation?.let { d -> AlertDialog(onDismissRequest = { sendConfirmation = null }, confirmButton = { EmailsScreenSendButton(scope, sendDraft, d, noticeState, confirmationState, draftState, refreshState) { Text("Envoyer") } }, dismissButton = { TextButton(onClick = { sendConfirmation = null }) { Text(L.s.cancel) } }, title = { }, text = { Text("Destinataire : ${d.toAddress}\nL'envoi est définitif ; le brouillon restera accessible dans la boîte d'envoi.") }) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text("Mails", style = MaterialTheme.typography.headlineSmall); TextButton(onClick = onBack) { Text(L.s.back) } }
        Text("Lecture à la demande. Les mails restent locaux ; aucun secret n'est compilé dans l'APK.", style = MaterialTheme.typography.bodySmall)
        providerNotice().takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Sync needs at least one loaded account and no running action. Report only needs no
            // running action, since it may run with zero accounts.
            Button(onClick = { runAction { awaitSync(sync) } }, enabled = !busy && accountList.isNotEmpty(), modifier = Modifier.weight(1f)) { EmailsScreenButtonLabel(busyState) }
            OutlinedButton(onClick = { runAction(report) }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Rapport") }
            // Clearing editingAccount first makes the editor open in new-account mode, with blank
            // fields and a generated uid.
            OutlinedButton(onClick = { editingAccount = null; showAccountEditor = true }, modifier = Modifier.weight(1f)) { Text("+ compte") }
        }
        notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Tapping a card reopens the editor with that record, so saving keeps its existing uid.
        // Any authKind other than "oauth2" is labelled as a password account.
        for (account in accountList) { Card(onClick = { editingAccount = account; showAccountEditor = true }, modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text(account.username, fontWeight = FontWeight.SemiBold); Text("IMAP ${account.imapHost}:${account.imapPort} · SMTP ${account.smtpHost}:${account.smtpPort}", style = MaterialTheme.typography.bodySmall); Text(if (account.authKind == "oauth2") "OAuth2" else "Mot de passe", style = MaterialTheme.typography.bodySmall) } } }
        latest?.spokenMarkdown?.takeIf { it.isNotBlank() }?.let { Text("À écouter : $it", style = MaterialTheme.typography.bodyMedium) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // LazyColumn needs distinct keys, so each accountUid:messageUid pair must be unique
            // across the list. The same messageUid under two accounts is fine.
            items(messageList, key = { "${it.accountUid}:${it.messageUid}" }) { message ->
                Card {
                    Column(Modifier.padding(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only the reviewed flag decides the label; nothing on this screen
                            // changes it.
                            Text(if (!message.reviewed) "Nouveau" else "Lu", style = MaterialTheme.typography.labelSmall)
                            Text(message.fromName.ifBlank { message.fromAddress }, fontWeight = FontWeight.SemiBold)
                        }
                        Text(message.subject, style = MaterialTheme.typography.bodyMedium)
                        Text(message.snippet, style = MaterialTheme.typography.bodySmall)
                        Button(onClick = {
                            scope.launch {
                                // A failure becomes the notice. A null draft leaves editingDraft
                                // null, so nothing opens.
                                runCatching {
                                    val generated = draft(message.messageUid)
                                    editingDraft = generated
                                }.onFailure { notice = it.message ?: "Action impossible." }
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text("Préparer une réponse") }
                    }
                }
            }
        }
        // The spinner follows busy, which only runAction sets. Draft generation and the save calls
        // do not show it.
        if (busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Fields start from initial, or blank for a new account. Ports are held as text and only parsed
 * when Save is pressed.
 */
@Composable
private fun EmailAccountEditor(initial: EmailAccountRecord?, onBack: () -> Unit, onSave: (EmailAccountRecord, String, String) -> Unit) {
    var username by remember { mutableStateOf(initial?.username ?: "") }
    var providerPreset by remember { mutableStateOf(initial?.preset ?: "") }
    var imapHost by remember { mutableStateOf(initial?.imapHost ?: "") }
    var imapPort by remember { mutableStateOf(initial?.imapPort?.toString() ?: "") }
    var smtpHost by remember { mutableStateOf(initial?.smtpHost ?: "") }
    var smtpPort by remember { mutableStateOf(initial?.smtpPort?.toString() ?: "") }
    // A null initial or any authKind other than "oauth2" starts the switch off.
    var oauth by remember { mutableStateOf(initial?.authKind == "oauth2") }
    var oauthClientId by remember { mutableStateOf(initial?.oauthClientId ?: "") }
    // Secrets are never prefilled, even for an existing account. Both values are passed to onSave
    // on every save, whichever mode is shown, so one may be empty.
    var password by remember { mutableStateOf("") }
    var oauthToken by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (initial == null) "Nouvelle adresse mail" else "Adresse mail", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(username, { username = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(providerPreset, { providerPreset = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(imapHost, { imapHost = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(imapPort, { imapPort = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(smtpHost, { smtpHost = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(smtpPort, { smtpPort = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(oauthClientId, { oauthClientId = it }, label = { }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Switch(oauth, { oauth = it }); Text("OAuth2") }
        // A single field edits whichever secret the switch selects. Flipping the switch keeps both
        // typed values.
        OutlinedTextField(value = if (oauth) oauthToken else password, onValueChange = { if (oauth) oauthToken = it else password = it }, label = { Text(if (oauth) "Jeton OAuth (à renouveler)" else "Mot de passe / mot de passe d'application") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Text("Secret conservé uniquement dans le stockage chiffré de l'appareil.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A new uid comes from the trimmed, lowercased username's hashCode, so " Bob@X " and
            // "bob@x" give the same uid. hashCode may be negative, giving something like
            // "mail--123". Empty or non-numeric ports fall back: "abc" becomes 993 for IMAP and
            // blank becomes 587 for SMTP. The security modes are fixed at "TLS" and "STARTTLS".
            // Only username and IMAP host are required, so the SMTP host may be saved blank.
            Button(enabled = username.isNotBlank() && imapHost.isNotBlank(), onClick = { onSave(EmailAccountRecord(initial?.uid ?: "mail-${username.trim().lowercase().hashCode()}", providerPreset.trim(), imapHost.trim(), imapPort.toIntOrNull() ?: 993, "TLS", smtpHost.trim(), smtpPort.toIntOrNull() ?: 587, "STARTTLS", username.trim(), if (oauth) "oauth2" else "password", providerPreset.trim().lowercase(), oauthClientId.trim()), password, oauthToken) }) { Text(L.s.save) }
            TextButton(onClick = onBack) { Text(L.s.back) }
        }
    }
}

/**
 * Only the body can be edited. Recipient and subject are shown read-only and carried over
 * unchanged by copy.
 */
@Composable
private fun EmailDraftEditor(record: EmailDraftRecord, onBack: () -> Unit, onSave: (EmailDraftRecord) -> Unit, onSend: (EmailDraftRecord) -> Unit) {
    // The body starts from record.body and lives only while this editor is composed.
    var body by remember { mutableStateOf(record.body) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Brouillon — aucun envoi automatique", style = MaterialTheme.typography.headlineSmall)
        Text("À : ${record.toAddress}", style = MaterialTheme.typography.bodySmall)
        Text(record.subject, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(body, { body = it }, label = { }, modifier = Modifier.fillMaxSize().weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { onSave(record.copy(body = body)) }) { Text(L.s.save) }
            // Send needs a recipient and a non-blank body. A body of only spaces keeps it
            // disabled, while Save is always enabled.
            Button(onClick = { onSend(record.copy(body = body)) }, enabled = record.toAddress.isNotBlank() && body.isNotBlank()) { Text("Envoyer") }
            // Back drops the edited body without saving; the draft kept by the caller is whatever
            // was last saved.
            TextButton(onClick = onBack) { Text(L.s.back) }
        }
    }
}
