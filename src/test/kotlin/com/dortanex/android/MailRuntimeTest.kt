/*
 * Exercises the runtime's e-mail features with a MailRepository written in the test and a
 * MockEngine model. runtime() saves the Ollama config and one account with its credential.
 * InboxTransport then records each credential that fetch receives and each message sent. The mock
 * model's reply depends on the request: with no tools it writes a fixed reply, after a tool
 * message it echoes the tool's content, and otherwise it calls the emails tool with the given
 * arguments. The tests cover syncing and listing, adding an OAuth account through the Compose
 * e-mail screen, and a draft that is sent only after confirmation.
 */
package com.dortanex.android

import android.app.Application
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.ui.EmailsScreenCall
import com.dortanex.android.ui.L
import com.dortanex.core.DialogueState
import com.dortanex.core.EmailAccountRecord
import com.dortanex.core.EmailMessageRecord
import com.dortanex.core.LlmJson
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.MailCredential
import com.dortanex.core.MailFetchQuery
import com.dortanex.core.MailRepository
import com.dortanex.core.OutgoingMail
import com.dortanex.core.configureLlmClient
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The e-mail part through the runtime, on a mail transport written here: the model (Ollama at
 * llm.test, on a mock network) sorts and drafts, and asks for the e-mail tool in the dialogue.
 */
@RunWith(RobolectricTestRunner::class)
class MailRuntimeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every runtime() call saves this account, and its uid tags the fetched messages.
     */
    private val account = EmailAccountRecord(uid = "mail-1", imapHost = "imap.test", smtpHost = "smtp.test", username = "moi@test")

    /** Two messages in the inbox; what is sent is kept. */
    private class InboxTransport : MailRepository {
        // The credentials are kept in the order fetch received them, so a test can check which
        // password or token the runtime used.
        val credentials = mutableListOf<MailCredential>()
        val sent = mutableListOf<OutgoingMail>()
        // Connection tests always succeed, so saving an account is never refused here.
        override suspend fun testConnection(account: EmailAccountRecord, credential: MailCredential) = Result.success(Unit)
        override suspend fun fetch(account: EmailAccountRecord, credential: MailCredential, query: MailFetchQuery): Result<List<EmailMessageRecord>> {
            credentials += credential
            // Dates are relative to now: one message is a minute old and the other two minutes
            // old, so the first is the newer.
            val now = System.currentTimeMillis()
            return Result.success(listOf(
                EmailMessageRecord(accountUid = account.uid, messageUid = "101", fromAddress = "anne@test", fromName = "Anne", subject = "Réunion jeudi", dateSent = now - 60_000, snippet = "Es-tu libre jeudi ?", bodyText = "Es-tu libre jeudi ?"),
                EmailMessageRecord(accountUid = account.uid, messageUid = "102", fromAddress = "paul@test", subject = "Facture", dateSent = now - 120_000, bodyText = "Voici la facture."),
            ))
        }
        override suspend fun send(account: EmailAccountRecord, credential: MailCredential, message: OutgoingMail): Result<Unit> {
            sent += message
            return Result.success(Unit)
        }
    }

    /**
     * The rule is empty because the test itself launches the activity with ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    @Before
    fun keyStore() {
        FakeAndroidKeyStore.install()
        // The document provider gets a fresh folder for each test.
        LocalDocumentsProvider.install(temp.newFolder("storage"))
    }

    /** In a dialogue turn the model calls [tool]; asked without tools (sorting, drafting) it writes a reply. */
    private fun runtime(transport: MailRepository, tool: String): DortanexRuntime {
        val engine = MockEngine { request ->
            val body = LlmJson.instance.parseToJsonElement(String((request.body as OutgoingContent.ByteArrayContent).bytes())).jsonObject
            val last = body["messages"]!!.jsonArray.last().jsonObject
            // Requests without tools, such as sorting or drafting, get a fixed text. Otherwise
            // tool is pasted raw as the arguments, so it must be JSON object text. The same call
            // is made on every dialogue turn whose last message isn't a tool result.
            val message = when {
                "tools" !in body -> """{"role":"assistant","content":"Oui, jeudi me va."}"""
                last["role"]!!.jsonPrimitive.content == "tool" -> """{"role":"assistant","content":${last["content"]}}"""
                else -> """{"role":"assistant","content":"","tool_calls":[{"function":{"name":"emails","arguments":$tool}}]}"""
            }
            respond("""{"message":$message,"done":true}""" + "\n", HttpStatusCode.OK)
        }
        return DortanexRuntime(app, HttpClient(engine) { configureLlmClient() }, transport).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
            // The credential saved here is the one InboxTransport later receives on fetch.
            runBlocking { saveEmailAccount(account, "secret", "") }
        }
    }

    @Test
    fun syncStoresTheInboxAndTheEmailsScreenListsIt() {
        val transport = InboxTransport()
        val runtime = runtime(transport, "{}")

        val result = runBlocking { runtime.syncEmails() }

        // The transport returned two messages, so the count in the result is 2.
        assertTrue(result, result.startsWith("2 message(s) importé(s)."))
        assertEquals(listOf(MailCredential("secret", "")), transport.credentials)
        val listed = runBlocking { runtime.listEmailMessages() }
        // The list is newest first, following dateSent.
        assertEquals(listOf("Réunion jeudi", "Facture"), listed.map { it.subject })
        assertEquals("moi@test", runBlocking { runtime.listEmailAccounts() }.single().username)
    }

    @Test
    fun anAccountSwitchedToOAuthInTheEditorIsSavedWithItsToken() {
        val transport = InboxTransport()
        val runtime = runtime(transport, "{}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent {
                    // The e-mail screen alone replaces the activity's content, wired to the
                    // runtime through its reference objects.
                    EmailsScreenCall(
                        {}, ListEmailAccountsReference(runtime), SaveEmailAccountReference(runtime), ListEmailMessagesReference(runtime),
                        SyncEmailsReference(runtime), BuildEmailReportReference(runtime), LatestEmailReportReference(runtime), EmailDraftForReference(runtime),
                        SaveEmailDraftReference(runtime), SendEmailDraftReference(runtime), EmailProviderNoticeReference(runtime), 0, 0,
                    ).invoke()
                }
            }
            compose.onNodeWithText("+ compte").performClick()
            // The first text field takes the address and the third the IMAP host; the second stays
            // empty.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("autre@test")
            compose.onAllNodes(hasSetTextAction())[2].performTextInput("imap.test")
            // the switch and the button lie below the small screen's edge: clicked through their semantics
            compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Jeton OAuth (à renouveler)").performTextInput("jeton-1")
            compose.onNodeWithText(L.s.save).performSemanticsAction(SemanticsActions.OnClick)
            // Saving is asynchronous, so the wait ends once the new account has joined the
            // original one.
            compose.waitUntil(5_000) { runBlocking { runtime.listEmailAccounts() }.size == 2 }
        }

        assertEquals("oauth2", runBlocking { runtime.listEmailAccounts() }.single { it.username == "autre@test" }.authKind)
        runBlocking { runtime.syncEmails() }
        // The OAuth account's credential carries the token in the second field and nothing in the
        // first.
        assertTrue(transport.credentials.toString(), MailCredential("", "jeton-1") in transport.credentials)
    }

    @Test
    fun aDraftIsSentOnlyOnceTheUserSaysYes() {
        val transport = InboxTransport()
        val runtime = runtime(transport, """{"action":"draft_send","message_uid":"101"}""")
        // Syncing first stores message 101, which the draft and the tool refer to.
        runBlocking { runtime.syncEmails() }

        val draft = runBlocking { runtime.emailDraftFor("101") }!!
        // The draft replies to the sender, with "Re: " before the original subject.
        assertEquals("anne@test", draft.toAddress)
        assertEquals("Re: Réunion jeudi", draft.subject)
        // The model asks for draft_send, but without a yes from the user nothing is sent.
        ask(runtime, "Envoie la réponse à Anne")
        assertTrue(transport.sent.isEmpty())

        // The mock asks for the same draft_send call on this turn too, and after the user's yes
        // the draft goes out.
        ask(runtime, "oui")

        // Exactly one message was sent, with the draft's address, subject and body.
        assertEquals(listOf(OutgoingMail("anne@test", "Re: Réunion jeudi", draft.body)), transport.sent)
        assertEquals("envoyé", runBlocking { runtime.emailDraftFor("101") }!!.status)
    }
}
