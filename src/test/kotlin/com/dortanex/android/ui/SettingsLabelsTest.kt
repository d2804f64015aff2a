/*
 * Renders SettingsScreen inside MainActivity under Robolectric, with the local provider selected,
 * the account check shown as running and the on-device engine state held in a Compose state. It
 * then flips the engine from Loading to Failed. Labels come from L.s, so the checks follow the
 * active strings. While loading, the elapsed time and the keep-open hint must show, and some view
 * must keep the screen on; after the failure both are gone.
 */
package com.dortanex.android.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.dortanex.android.MainActivity
import com.dortanex.android.ProbeState
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LocalModels
import com.dortanex.core.SearchSettings
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the settings show while the account check runs and while the on-device model prepares or fails. */
@RunWith(RobolectricTestRunner::class)
class SettingsLabelsTest {
    /**
     * Empty rule: the activity is launched by ActivityScenario, and the rule only finds and checks
     * nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    @Before
    fun phone() {
        FakeAndroidKeyStore.install()
        LocalDocumentsProvider.install(temp.newFolder("storage"))
    }

    @Test
    fun theAccountCheckAndTheLocalEngineShowTheirStates() {
        val model = LocalModels.DEFAULT
        // A mutableStateOf, so assigning it later recomposes the screen.
        val engine = mutableStateOf<LocalEngineState>(LocalEngineState.Loading)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent {
                    // engine.value is read inside the composition, which subscribes the screen to
                    // later changes of engine.
                    SettingsScreen(
                        LlmRuntimeConfig(LlmProviderType.LOCAL, "", model.id), SearchSettings(), ProbeState.Idle, null, true,
                        "fr", {}, 0, "", emptyList(), {}, "", {}, {}, {}, { _, _, _ -> }, {}, {}, {},
                        LocalAiUi(ModelDownloadState.Idle, engine.value, null, 2048, true, 0, { true }, {}, {}, {}),
                        {}, {}, {}, null, false, {}, {}, {},
                    )
                }
            }
            // While the account check runs, its button shows the checking label and is disabled.
            compose.onNodeWithText(L.s.checking).assertIsNotEnabled()
            // the time since loading began, whatever it is by now
            compose.onNodeWithText(L.s.localElapsedFmt.substringBefore('%'), substring = true).assertExists()
            compose.onNodeWithText(L.s.localKeepOpen).assertExists()
            scenario.onActivity { assertTrue(anyKeepsScreenOn(it.window.decorView)) }

            engine.value = LocalEngineState.Failed("mémoire")
            // sent here: a previous test class may have left Compose's global snapshot sender stopped
            Snapshot.sendApplyNotifications()
            compose.onNodeWithText(L.s.localFailedFmt.format("mémoire")).assertExists()
            compose.onNodeWithText(L.s.localKeepOpen).assertDoesNotExist()
            scenario.onActivity { assertFalse(anyKeepsScreenOn(it.window.decorView)) }
        }
    }

    /**
     * Depth-first over the view tree: true as soon as the view or any descendant has keepScreenOn
     * set.
     */
    private fun anyKeepsScreenOn(view: android.view.View): Boolean =
        view.keepScreenOn || (view is android.view.ViewGroup && (0 until view.childCount).any { anyKeepsScreenOn(view.getChildAt(it)) })
}
