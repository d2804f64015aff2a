/*
 * Runs the first launch of MainActivity on an empty fake phone. The onboarding text shows, and
 * choosing a folder starts the system tree picker; the test answers that request with a tree from
 * LocalDocumentsProvider. Once the result arrives, the main screen title must appear and the
 * folder structure must exist inside the chosen tree.
 */
package com.dortanex.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dortanex.android.ui.L
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var storageRoot: File

    @Before
    fun phone() {
        FakeAndroidKeyStore.install()
        storageRoot = temp.newFolder("storage")
        // Each test gets its own storage root, so it starts from a fresh first-run state.
        LocalDocumentsProvider.install(storageRoot)
    }

    @Test
    fun firstRunAsksForTheWorkingFolderThenBuildsItAndShowsTheMainScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(L.s.onboardingText).assertIsDisplayed()
            compose.onNodeWithText(L.s.chooseFolder).performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
                // The picker's result is delivered as if the user had chosen that tree.
                shadowOf(activity).receiveResult(
                    request.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUriFor("voxora")),
                )
            }
            compose.onNodeWithText(L.s.appTitle).assertIsDisplayed()
            // The documents folder must have been created beneath the chosen tree.
            assertTrue(File(storageRoot, "voxora/monapp/documents").isDirectory)
        }
    }
}
