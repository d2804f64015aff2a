// The start: runs the app's MainActivity under Robolectric, its host here, and plays the phone
// around it (storage provider and keystore from stubs/phone, the folder picker's answer). It takes
// user steps from the file named by -Dsteps (one a line, see README.md) and prints the visible
// text after each step.
package com.dortanex.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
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
        FakeAndroidKeyStore.install()
        LocalDocumentsProvider.install(storage)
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
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + data.capacity()); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
                putInt(audio.sampleRate); putInt(audio.sampleRate * 2); putShort(2); putShort(16); put("data".toByteArray()); putInt(data.capacity())
            }
            File(dir, "sample.wav").writeBytes(header.array() + data.array())
            File(dir, "sample.txt").writeText(text)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle()
            printScreen("start")
            var field = 0 // which text field, in screen order
            for (line in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val command = line.substringBefore(' ')
                val argument = line.substringAfter(' ', "")
                when (command) {
                    "tap" -> compose.onAllNodes(hasText(argument, substring = true) or hasContentDescription(argument))[0]
                        .also { node -> runCatching { node.performScrollTo() } }.performClick()
                    "show" -> compose.onAllNodes(hasText(argument, substring = true))[0].performScrollTo()
                    "field" -> field = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
                        .indexOfFirst { hasText(argument, substring = true).matches(it) }.coerceAtLeast(0)
                    "clear" -> compose.onAllNodes(hasSetTextAction())[field].performTextClearance()
                    "type" -> compose.onAllNodes(hasSetTextAction())[field].performTextInput(argument)
                    "enter" -> compose.onAllNodes(hasSetTextAction())[field].performImeAction()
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
                    else -> println("unknown step: $line")
                }
                settle()
                scenario.onActivity { answerFolderPicker(it, pickedFolder) }
                runStartedServices(app)
                settle()
                printScreen(line)
            }
        }
    }

    /** The system's folder picker: the user picks [folder] at the storage root. */
    private fun answerFolderPicker(activity: Activity, folder: String) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (request.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
        val answer = Intent().setData(LocalDocumentsProvider.treeUriFor(folder))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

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
