/*
 * Holds every argument of one mainScreenContent call in a single object, so a composable caller
 * can run that call again by calling invoke from inside a composition. All fields are vals fixed
 * at construction, so each replay uses the same captured state and callbacks. Showing new values
 * needs a new instance. invoke passes the first 45 fields to the function by position.
 */
package com.dortanex.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable

import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.MusicStation
import com.dortanex.core.Personality

/**
 * Holds every argument of mainScreenContent so the same call can run again later. Field order
 * matches that function's parameter list. Adding or reordering a parameter there means changing
 * both the fields and the call below.
 */
internal class MainScreenContentCall(
    val drawerState: DrawerState,
    val status: DialogueStatus,
    val items: List<String>,
    val title: String,
    val personality: Personality,
    val report: SttCheckReport?,
    val enabled: Boolean,
    val sample: SttSample,
    val onPlay: () -> Unit,
    val onStop: () -> Unit,
    val onSave: () -> Unit,
    val onTranscribe: (SttModelDownloadOption) -> Unit,
    val onCancel: () -> Unit,
    val onRetry: () -> Unit,
    val onDelete: (SttModelDownloadOption) -> Unit,
    val models: List<SttModelDownloadOption>,
    val sttStatus: String,
    val installPath: String,
    val isLoading: Boolean,
    val onKeep: (String, String?) -> Unit,
    val onSearch: (String) -> Unit,
    val onRefresh: () -> Unit,
    val notes: List<StoredNote>,
    val notesTitle: String,
    val onOpen: () -> Unit,
    val station: MusicStation?,
    val playing: Boolean,
    val onPlayStation: () -> Unit,
    val stations: List<MusicStation>,
    val stationName: String,
    val onStationClick: () -> Unit,
    val subtitle: String,
    val onTextChange: (String) -> Unit,
    val onTextSubmit: (String) -> Unit,
    val selectedGenres: Set<String>,
    val onSelect: (String, Boolean) -> Unit,
    val notesSearchEnabled: Boolean,
    val onNotesSearchEnabled: (Boolean) -> Unit,
    val onConfirm: () -> Unit,
    val onReset: () -> Unit,
    val onLanguage: (String) -> Unit,
    val onTheme: (String) -> Unit,
    val starred: List<String>,
    val engineState: LocalEngineState,
    val downloadState: ModelDownloadState,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val changed4: Int,
    val defaults: Int,
    val defaults1: Int,
) {
    // changed through changed4, defaults and defaults1 are captured but Compose passes its own.
    @Composable
    fun invoke() {
        // Arguments go by position, not by name, so swapping two neighbours of the same type would
        // still compile but send the wrong value. Examples are onPlay and onStop, or the Strings
        // sttStatus and installPath. Keep this list in step with the field order.
        mainScreenContent(drawerState, status, items, title, personality, report, enabled, sample, onPlay, onStop, onSave, onTranscribe, onCancel, onRetry, onDelete, models, sttStatus, installPath, isLoading, onKeep, onSearch, onRefresh, notes, notesTitle, onOpen, station, playing, onPlayStation, stations, stationName, onStationClick, subtitle, onTextChange, onTextSubmit, selectedGenres, onSelect, notesSearchEnabled, onNotesSearchEnabled, onConfirm, onReset, onLanguage, onTheme, starred, engineState, downloadState)
    }
}
