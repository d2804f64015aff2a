package com.dortanex.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.core.LlmProviderType
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The project screen's settings through the runtime. (Its file jobs wait on ProappliStorage's blank
 * path separator, which makes "documents/essai/x" one name.)
 */
@RunWith(RobolectricTestRunner::class)
class ProjectScreenRuntimeTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var runtime: DortanexRuntime

    @Before
    fun phone() {
        FakeAndroidKeyStore.install()
        LocalDocumentsProvider.install(temp.newFolder("storage"))
        runtime = DortanexRuntime(ApplicationProvider.getApplicationContext())
        runtime.chooseFolder(LocalDocumentsProvider.treeUriFor("voxora"))
        runtime.createProject("essai")
    }

    @Test
    fun theProjectsOwnProviderAndModelGoOverTheSavedSettings() {
        runtime.saveProjectSettings(ProjectLlmSettings(provider = LlmProviderType.OPENROUTER, model = "petit-modele"))
        shadowOf(Looper.getMainLooper()).idle()
        val config = runtime.effectiveLlmConfig()
        assertEquals(LlmProviderType.OPENROUTER, config.type)
        assertEquals("petit-modele", config.model)
    }
}
