// The start: runs the app's MainActivity under Robolectric, its host here, and plays the phone
// around it (storage provider and keystore from stubs/phone, the folder picker's answer). It takes
// user steps from the file named by -Dsteps (one a line, see README.md) and prints the visible
// text after each step.
package com.dortanex.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dortanex.android.MainActivity
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle()
            printScreen("start")
            for (line in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val command = line.substringBefore(' ')
                val argument = line.substringAfter(' ', "")
                when (command) {
                    "tap" -> compose.onAllNodes(hasText(argument, substring = true))[0].performClick()
                    "type" -> compose.onAllNodes(hasSetTextAction())[0].performTextInput(argument)
                    "enter" -> compose.onAllNodes(hasSetTextAction())[0].performImeAction()
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> Thread.sleep(argument.toLongOrNull() ?: 1000)
                    "shot" -> scenario.onActivity { screenshot(it, File(argument)) }
                    "print" -> Unit
                    else -> println("unknown step: $line")
                }
                settle()
                scenario.onActivity { answerFolderPicker(it, pickedFolder) }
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

    private fun settle() {
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }

    private fun printScreen(step: String) {
        println("== $step")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
    }

    private fun printTexts(node: SemanticsNode) {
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
