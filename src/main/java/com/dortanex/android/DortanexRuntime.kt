package com.dortanex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dortanex.android.project.ProappliStorage
import com.dortanex.android.settings.LlmSettingsStore
import com.dortanex.core.DialogueStatus
import com.dortanex.core.Personality

/**
 * The app's state and wiring: the working folder, the settings and the current project. The
 * screens read its Compose state; the bindings (the *Ref, *Action and Apply* files) call its
 * members.
 */
class DortanexRuntime(val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val settings = LlmSettingsStore(context)

    /** The working folder, or null until the user has chosen one. */
    var storage: ProappliStorage? by mutableStateOf(null)
        private set
    var projects: List<String> by mutableStateOf(emptyList())
        private set
    var activeProject: String by mutableStateOf(ProappliStorage.DEFAULT_PROJECT)
        private set
    var status: DialogueStatus by mutableStateOf(DialogueStatus())
        private set
    var personality: Personality by mutableStateOf(settings.loadPersonality())
        private set
    private var language: String by mutableStateOf(settings.loadLanguage())

    init {
        preferences.getString(KEY_TREE_URI, null)?.let { openFolder(Uri.parse(it)) }
    }

    /** The folder picker's answer: keeps access to the folder and builds the storage on it. */
    fun chooseFolder(treeUri: Uri) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        if (openFolder(treeUri)) preferences.edit().putString(KEY_TREE_URI, treeUri.toString()).apply()
    }

    private fun openFolder(treeUri: Uri): Boolean {
        val opened = runCatching { ProappliStorage(context, treeUri) }.getOrNull() ?: return false
        // A failure part way (e.g. an unreadable skills index) leaves the folder usable as it is.
        runCatching { opened.ensureStructure() }.onFailure { Log.w(TAG, "Working folder set up in part", it) }
        storage = opened
        projects = opened.listProjects()
        if (activeProject !in projects) activeProject = projects.firstOrNull() ?: ProappliStorage.DEFAULT_PROJECT
        return true
    }

    fun getAppLanguage(): String = language

    fun applyLanguage(languageTag: String) {
        settings.saveLanguage(languageTag)
        language = settings.loadLanguage()
    }

    fun openProject(name: String) {
        activeProject = name
    }

    fun createProject(name: String) {
        val store = storage ?: return
        store.ensureProject(name)
        projects = store.listProjects()
        activeProject = name
    }

    fun renameProject(from: String, to: String) {
        val store = storage ?: return
        if (!store.renameProject(from, to)) return
        projects = store.listProjects()
        if (activeProject == from) activeProject = to
    }

    fun deleteProject(name: String) {
        val store = storage ?: return
        if (!store.deleteProject(name)) return
        projects = store.listProjects()
        if (activeProject == name) activeProject = projects.firstOrNull() ?: ProappliStorage.DEFAULT_PROJECT
    }

    private companion object {
        const val TAG = "DortanexRuntime"
        const val PREFERENCES = "dortanex"
        const val KEY_TREE_URI = "tree_uri"
    }
}
