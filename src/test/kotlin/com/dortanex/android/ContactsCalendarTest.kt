/*
 * Runs DortanexRuntime under Robolectric, with a Ktor MockEngine answering in Ollama's chat shape,
 * so the contacts and calendar tools are reached through the model loop. The mock model looks only
 * at the last message: a question of the form tool:<name>:<json> becomes a tool call, and a tool
 * result comes back as the answer. Calendar tests set permissions before building the runtime, and
 * one of them registers CalendarStandIn as the calendar provider. Other tests call the screen-side
 * actions directly and check what the runtime recorded.
 */
package com.dortanex.android

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanex.core.ContactRecord
import com.dortanex.core.DialogueState
import com.dortanex.core.LlmJson
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.configureLlmClient
import com.dortanex.stubs.FakeAndroidKeyStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Contacts and the calendar through the runtime, the model (Ollama at llm.test) on a mock network. */
@RunWith(RobolectricTestRunner::class)
class ContactsCalendarTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keyStore() {
        // Runs before each test, so every runtime built below finds the fake keystore already
        // installed.
        FakeAndroidKeyStore.install()
    }

    /** The model calls the tool named in the question (`tool:<name>:<arguments>`), then quotes its result. */
    private fun runtime(): DortanexRuntime {
        // The request body is cast to ByteArrayContent, so this mock expects the client to send
        // its JSON already serialized into bytes.
        val engine = MockEngine { request ->
            val body = LlmJson.instance.parseToJsonElement(String((request.body as OutgoingContent.ByteArrayContent).bytes())).jsonObject
            // Only the last message decides the reply; earlier turns are ignored.
            val last = body["messages"]!!.jsonArray.last().jsonObject
            val content = last["content"]!!.jsonPrimitive.content
            val message = when {
                // A tool result is answered with its own content. last["content"] is a JSON string
                // element, so its text is inserted already quoted.
                last["role"]!!.jsonPrimitive.content == "tool" -> """{"role":"assistant","content":${last["content"]}}"""
                content.startsWith("tool:") -> {
                    // limit = 2 keeps any colons inside the arguments. For example,
                    // tool:agenda:{"heure":"10:30"} gives name agenda and arguments
                    // {"heure":"10:30"}, which is inserted as a raw JSON object.
                    val (name, arguments) = content.removePrefix("tool:").split(":", limit = 2)
                    """{"role":"assistant","content":"","tool_calls":[{"function":{"name":"$name","arguments":$arguments}}]}"""
                }
                else -> """{"role":"assistant","content":"Réponse à $content"}"""
            }
            // A single newline-terminated chunk with done true is the whole streamed reply.
            respond("""{"message":$message,"done":true}""" + "\n", HttpStatusCode.OK)
        }
        return DortanexRuntime(app, HttpClient(engine) { configureLlmClient() }).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
        }
    }

    @Test
    fun aContactSavedOnTheScreenIsFoundByTheModelsContactsTool() {
        val runtime = runtime()
        val saved = runBlocking { SaveContactAction(runtime).invoke(ContactRecord(prenom = "Jeanne", nom = "Vasseur", tel_mobile = "0612345678")) }
        // A blank uid would mean the save did not assign one.
        assertTrue(saved.uid.isNotBlank())
        // Saved again from the editor, the same contact is updated, not doubled.
        runBlocking { SaveContactAction(runtime).invoke(saved.copy(entreprise = "Ateliers Vasseur")) }

        // The search goes through the model's contacts tool, not the DAO. The single result
        // carrying the new company shows that the second save updated the contact rather than
        // adding another.
        val answer = ask(runtime, """tool:contacts:{"action":"search","query":"Vasseur"}""")

        assertTrue(answer, answer.startsWith("1 résultat"))
        assertTrue(answer, answer.contains("Jeanne Vasseur") && answer.contains("Ateliers Vasseur"))
    }

    @Test
    fun aVcardFileIsImportedOnceThenItsCardsCountAsDuplicates() {
        val runtime = runtime()
        // One vCard 3.0 card with CRLF line ends and one email address.
        val file = File(app.cacheDir, "carnet.vcf").apply {
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Morel;Luc;;;\r\nFN:Luc Morel\r\nEMAIL:luc@exemple.test\r\nEND:VCARD\r\n")
        }

        val first = runBlocking { ImportContactsVcfReference(runtime).invoke(Uri.fromFile(file)) }
        val again = runBlocking { ImportContactsVcfReference(runtime).invoke(Uri.fromFile(file)) }

        assertEquals(1, first.imported)
        // The same file imported again counts its single card as a duplicate and imports nothing.
        assertEquals(0 to 1, again.imported to again.duplicates)
        // One email in the search result confirms that only one Morel contact exists.
        assertEquals(listOf("luc@exemple.test"), runBlocking { SearchContactsAction(runtime).invoke("Morel") }.map { it.email })
    }

    /** The phone's calendar provider: two calendars, and the events written in them, read back as instances. */
    class CalendarStandIn : ContentProvider() {
        /**
         * Each insert stores a copy of its values. The returned uri carries the new list size as
         * its id, so the first event gets id 1.
         */
        val events = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, values: ContentValues?): android.net.Uri {
            events += ContentValues(values)
            return ContentUris.withAppendedId(uri, events.size.toLong())
        }
        override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                // Rows are filled by position, so they only fit a projection with the same column
                // count in this order. Calendars are 1 Perso and 2 Travail, and every event is
                // reported in Travail.
                if (uri.pathSegments.first() == "calendars") { addRow(arrayOf<Any>(1L, "Perso")); addRow(arrayOf<Any>(2L, "Travail")) }
                else events.forEach { addRow(arrayOf(it.getAsString("title"), it.getAsLong("dtstart"), it.getAsString("eventLocation"), "Travail")) }
            }
        /**
         * Updates and deletes change nothing and report zero rows.
         */
        override fun update(uri: android.net.Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun anEventIsWrittenInTheNamedCalendarAndReadBack() {
        // Permissions are granted before the runtime is built, so the tool sees them from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val provider = Robolectric.setupContentProvider(CalendarStandIn::class.java, "com.android.calendar")
        val runtime = runtime()
        val day = LocalDate.now().plusDays(3)

        // The lower-case travail must still land in the Travail calendar, which the calendar_id of
        // 2 checks below.
        val added = ask(runtime, """tool:agenda:{"action":"ajouter","agenda":"travail","titre":"Dentiste","jour":"$day","heure":"10:30","lieu":"Lyon"}""")
        val read = ask(runtime, """tool:agenda:{"action":"consulter"}""")

        assertTrue(added, added.startsWith("Rendez-vous enregistré dans l'agenda : « Dentiste »"))
        val event = provider.events.single()
        assertEquals(2L, event.getAsLong("calendar_id"))
        // No end time is given in the request, and the stored event spans exactly one hour.
        assertEquals(60 * 60 * 1000L, event.getAsLong("dtend") - event.getAsLong("dtstart"))
        // The read comes back through the provider's query, so it shows the calendar name and the
        // location.
        assertTrue(read, read.contains("1. Dentiste — ") && read.contains("[agenda : Travail], lieu : Lyon"))
    }

    /** Robolectric has no calendar provider: with the permission the phone shows no calendar, so the event goes to the calendar application. */
    @Test
    fun aNewEventWithThePermissionAndNoCalendarOpensTheCalendarApplication() {
        // With the permission granted but no provider registered, no calendar is found.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val runtime = runtime()
        val day = LocalDate.now().plusDays(3)

        val answer = ask(runtime, """tool:agenda:{"action":"ajouter","titre":"Dentiste","jour":"$day","heure":"10:30","lieu":"Lyon"}""")

        assertTrue(answer, answer.startsWith("L'application Agenda de l'appareil vient de s'ouvrir"))
        // The request is awaited because the answer can arrive before the runtime has recorded it.
        awaitUntil { runtime.calendarIntentRequest != null }
        assertEquals("Dentiste" to "Lyon", runtime.calendarIntentRequest!!.titre to runtime.calendarIntentRequest!!.lieu)
        // Running the intent action consumes the request and leaves the permission flag false.
        runBlocking { CalendarIntentAction(runtime, app).invoke() }
        assertEquals(null, runtime.calendarIntentRequest)
        assertFalse(runtime.calendarPermissionNeeded)
    }

    @Test
    fun withoutThePermissionTheEventAsksForItAndTheScreenLaunchesTheRequest() {
        // With the permissions denied, the tool asks for them instead of writing an event.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val runtime = runtime()

        val answer = ask(runtime, """tool:agenda:{"action":"ajouter","titre":"Dentiste","jour":"demain","heure":"10:30"}""")

        assertTrue(answer, answer.startsWith("L'autorisation d'accès à l'agenda vient d'être demandée"))
        // As above, the flag is awaited because it may be set after the answer arrives.
        awaitUntil { runtime.calendarPermissionNeeded }
        var requested = 0
        // The action calls the launcher it is given. The count of 1 shows a single launch, and the
        // flag is cleared afterwards.
        runBlocking { CalendarPermissionAction(runtime) { requested += 1 }.invoke() }
        assertEquals(1, requested)
        assertFalse(runtime.calendarPermissionNeeded)
    }
}
