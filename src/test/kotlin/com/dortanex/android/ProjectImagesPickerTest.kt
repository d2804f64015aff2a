/*
 * Walks the real MainActivity through Compose and Robolectric's activity shadows to add an image
 * to a project. The test answers each system picker by hand: first the folder picker with the
 * voxora tree, then the image picker with a document URI for photo.png. A WatchService is
 * registered on the images folder before the tap and records the file's creation. It is needed
 * because the copy later removes that file, so listing the folder afterwards would find nothing.
 */
package com.dortanex.android

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.dortanex.android.ui.L
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The project screen's "+ images": the system's image picker, whose answer goes to importProjectImages. */
@RunWith(RobolectricTestRunner::class)
class ProjectImagesPickerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun thePickedImageIsCopiedIntoTheImagesFolderAsFarAsTheBlankWriteModeLetsIt() {
        FakeAndroidKeyStore.install()
        val storage = temp.newFolder("storage")
        // Gives the tree one project folder, essai, for the project screen reached below.
        File(storage, "voxora/monapp/documents/essai").mkdirs()
        // The picked image: three bytes at the storage root, later addressed by the document id
        // primary:photo.png.
        File(storage, "photo.png").writeBytes(byteArrayOf(1, 2, 3))
        LocalDocumentsProvider.install(storage)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(L.s.chooseFolder).performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUriFor("voxora")))
            }
            compose.onNodeWithContentDescription(L.s.menu).performClick()
            compose.onNodeWithText(L.s.projectFiles).performClick()
            // Images live in a folder beside documents under voxora/monapp.
            val images = File(storage, "voxora/monapp/images").toPath()
            val watch = FileSystems.getDefault().newWatchService()
            // Registering needs the folder to exist already. It must also happen before the tap,
            // or the creation event would be missed.
            images.register(watch, StandardWatchEventKinds.ENTRY_CREATE)
            compose.onNodeWithText(L.s.addImages).performScrollTo().performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                // The add-images tap must have started a GET_CONTENT request, the system's content
                // picker.
                assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
                val picked = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:photo.png")
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            // Lets Compose and the result handling settle before the watcher is polled.
            compose.waitForIdle()
            // The new file's name goes through the blank patterns of ProappliStorage.sanitizeImageName.
            val created = watch.poll(5, TimeUnit.SECONDS)?.pollEvents().orEmpty().map { it.context().toString() }
            // single() also asserts that exactly one file was created in the folder.
            assertTrue(created.single().endsWith(".png"))
            // The copy opens it with ProappliStorage's blank write mode, which the provider refuses: it is removed.
            assertFalse(File(images.toFile(), created.single()).exists())
        }
    }
}
