// The start: runs the app's MainActivity under Robolectric, its host here, and plays the phone
// around it (storage and calendar providers and keystore from stubs/phone, the pickers' answers). It takes
// user steps from the file named by -Dsteps (one a line, see README.md) and prints the visible
// text after each step.
package com.dortanex.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.MainActivity
import com.dortanex.android.llm.LocalModelStore
import com.dortanex.core.LocalModels
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalCalendarProvider
import com.dortanex.stubs.LocalDocumentsProvider
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
        val storage = File(System.getProperty("storage") ?: "target/phone-storage")
        val pickedFolder = System.getProperty("picked.folder") ?: "voxora"
        System.getProperty("mail.eml")?.let { MailServer.launch(File(it)) }
        FakeAndroidKeyStore.install()
        LocalDocumentsProvider.install(storage)
        LocalCalendarProvider.install()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A phone gives the app the folder of its native libraries.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").substringBefore(File.pathSeparator)
        // -Dlocation=LAT,LON: the phone knows where it is, and the user has let the app see it.
        System.getProperty("location")?.split(',')?.let { (lat, lon) ->
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
            val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = lat.toDouble(); longitude = lon.toDouble(); time = System.currentTimeMillis()
            }
            shadowOf(app.getSystemService(android.location.LocationManager::class.java))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix)
        }
        // -Dlocal.model=present: the on-device model as a finished download leaves it (full size,
        // verified-hash marker); its content is never read by the native stand-in.
        if (System.getProperty("local.model") == "present") {
            val model = LocalModels.DEFAULT
            val file = LocalModelStore(app).file(model)
            RandomAccessFile(file, "rw").use { it.setLength(model.sizeBytes) }
            File(file.parentFile, file.name + ".sha256").writeText(model.sha256)
        }
        // The phone's microphone (the user has let the app use it) and speaker; -Dspeech.models=present:
        // the speech models as an installed bundle leaves them (placeholders: the stand-in never reads them).
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        PhoneAudio.install()
        if (System.getProperty("speech.models") == "present") PhoneAudio.placeSpeechModels(app)
        // -Dstt.sample=TEXT: the speech check's sample, TEXT spoken by the engine stand-in's voice
        // (16-bit PCM WAV), with TEXT as its reference.
        System.getProperty("stt.sample")?.let { text ->
            val dir = File(app.filesDir, "stt-check").apply { mkdirs() }
            val audio = com.k2fsa.sherpa.onnx.OfflineTts(com.k2fsa.sherpa.onnx.OfflineTtsConfig()).generate(text)
            val data = java.nio.ByteBuffer.allocate(audio.samples.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            audio.samples.forEach { data.putShort((it * 32767).toInt().toShort()) }
            File(dir, "sample.wav").writeBytes(com.dortanex.android.wavHeader(data.capacity(), audio.sampleRate) + data.array())
            File(dir, "sample.txt").writeText(text)
        }
        // -Dscreen=QUALIFIERS: the phone's screen in Robolectric's qualifiers, e.g. w411dp-h891dp
        System.getProperty("screen")?.let { org.robolectric.RuntimeEnvironment.setQualifiers("+$it") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle()
            printScreen("start")
            var field = 0 // which text field, in screen order (an open dialog's only)
            var inDialog = false
            for (line in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val command = line.substringBefore(' ')
                val argument = line.substringAfter(' ', "")
                when (command) {
                    "tap" -> nth(argument) { text, n -> nodes(hasText(text, substring = true) or hasContentDescription(text))[n] }
                        .also { node -> runCatching { node.performScrollTo() } }.performClick()
                    "check" -> nth(argument) { text, n -> nodes(hasText(text, substring = true))[n] }.let { label ->
                        runCatching { label.performScrollTo() }
                        // the checkbox or switch of the label's row: the nearest one level with it
                        val node = label.fetchSemanticsNode()
                        val box = generateSequence(node) { it.parent }.firstNotNullOf { toggleIn(it, node.boundsInRoot.center.y) }
                        compose.onNode(SemanticsMatcher("node ${box.id}") { it.id == box.id })
                            .also { runCatching { it.performScrollTo() } }.performClick()
                    }
                    "show" -> nodes(hasText(argument, substring = true))[0].performScrollTo()
                    "field" -> field = nth(argument) { text, n ->
                        val fields = nodes(hasSetTextAction()).fetchSemanticsNodes()
                        fields.indices.filter { hasText(text, substring = true).matches(fields[it]) }.getOrElse(n) { 0 }
                    }
                    "clear" -> nodes(hasSetTextAction())[field].performTextClearance()
                    "type" -> nodes(hasSetTextAction())[field].performTextInput(argument)
                    "enter" -> nodes(hasSetTextAction())[field].performImeAction()
                    "pick" -> pick = argument
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> {
                        // The app's main thread keeps running while the time passes, often
                        // enough for the 20 ms frames of the audio it plays.
                        val until = System.currentTimeMillis() + (argument.toLongOrNull() ?: 1000)
                        while (System.currentTimeMillis() < until) {
                            ShadowLooper.idleMainLooper()
                            Thread.sleep(5)
                        }
                    }
                    "say" -> {
                        // The user speaks: the step lasts as long as the words and the silence after them.
                        val until = System.currentTimeMillis() + PhoneAudio.say(argument) + 1000
                        while (!PhoneAudio.heardAll() && System.currentTimeMillis() < until) {
                            ShadowLooper.idleMainLooper()
                            Thread.sleep(5)
                        }
                        PhoneAudio.forgetUnheard()
                    }
                    "shot" -> scenario.onActivity { screenshot(it, File(argument)) }
                    "print" -> Unit
                    // The user copies a file into the phone's storage (PATH under it; "\n" in TEXT ends a line).
                    "file" -> File(storage, argument.substringBefore(' ')).apply { parentFile.mkdirs() }
                        .writeText(argument.substringAfter(' ', "").replace("\\n", "\n"))
                    else -> println("unknown step: $line")
                }
                settle()
                scenario.onActivity { answerPickers(it, pickedFolder); answerPermissions(it) }
                runStartedServices(app)
                settle()
                val dialog = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()
                if (dialog != inDialog) field = 0
                inDialog = dialog
                printScreen(line)
            }
        }
    }

    /** The file of the storage that the next document or content picker answers (`pick PATH`). */
    private var pick: String? = null
    /** A document or content picker the app opened and the user hasn't answered yet. */
    private var picker: Intent? = null

    /**
     * The system's pickers: the folder picker gets [folder] at the storage root; an open-document,
     * create-document or content picker gets the file of the `pick` step (made for a new document).
     */
    private fun answerPickers(activity: Activity, folder: String) {
        shadowOf(activity).nextStartedActivityForResult?.let { request ->
            if (request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
                val answer = Intent().setData(LocalDocumentsProvider.treeUriFor(folder))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
            } else if (request.intent.action in listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_GET_CONTENT)) {
                picker = request.intent
                println("[picker] ${request.intent.action?.substringAfterLast('.')} ${request.intent.type ?: ""}")
            }
        }
        val request = picker ?: return
        val path = pick ?: return
        picker = null
        pick = null
        val file = File(LocalDocumentsProvider.storageRoot, path)
        if (request.action == Intent.ACTION_CREATE_DOCUMENT) {
            file.absoluteFile.parentFile?.mkdirs()
            file.createNewFile()
        }
        val uri = android.provider.DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:$path")
        val answer = Intent().setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) answer.clipData = ClipData.newRawUri(null, uri)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    }

    private var answered: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null

    /** -Dcalendar=allow: when the app asks for the calendar permissions, the user allows them. */
    private fun answerPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered || System.getProperty("calendar") != "allow") return
        answered = request
        val asked = request.requestedPermissions
        if (asked.any { !it.endsWith("_CALENDAR") }) return
        shadowOf(activity.application).grantPermissions(*asked)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
        println("[permission] " + asked.joinToString { it.substringAfterLast('.') } + " allowed")
    }

    /** Nodes matching [matcher], only an open dialog's when it has some. */
    private fun nodes(matcher: SemanticsMatcher) = compose.onAllNodes(matcher and hasAnyAncestor(isDialog()))
        .takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: compose.onAllNodes(matcher)

    /** A step's TEXT, with " #N" at its end for the Nth of equal texts (the first by default). */
    private fun <T> nth(argument: String, find: (String, Int) -> T): T =
        Regex("(.*?) ?#(\\d+)").matchEntire(argument)?.let { find(it.groupValues[1], it.groupValues[2].toInt() - 1) } ?: find(argument, 0)

    /** The first checkbox or switch in [node] or under it that spans the height [y]. */
    private fun toggleIn(node: SemanticsNode, y: Float): SemanticsNode? =
        if (SemanticsProperties.ToggleableState in node.config && y in node.boundsInRoot.top..node.boundsInRoot.bottom) node
        else node.children.firstNotNullOfOrNull { toggleIn(it, y) }

    /** The system runs the services the app starts (LocalLlmService posts its notification). */
    private fun runStartedServices(app: android.app.Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<android.app.Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    private fun settle() {
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }

    private fun printScreen(step: String) {
        println("== $step")
        val notifications = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(NotificationManager::class.java)
        shadowOf(notifications).allNotifications.forEach { println("[notification] " + it.extras.getString(Notification.EXTRA_TITLE)) }
        PhoneAudio.playedMs.get().takeIf { it > 0 }?.let { println("[audio] $it ms") }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
    }

    private fun printTexts(node: SemanticsNode) {
        if (node.boundsInWindow.right <= 0f) return // off screen, e.g. a closed drawer
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println(if (it == androidx.compose.ui.state.ToggleableState.On) "[x]" else "[ ]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
