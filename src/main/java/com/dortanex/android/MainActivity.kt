/*
 * Hosts the app in one activity and routes between its screens. The activity builds the runtime
 * and registers the system pickers and permission requests, then passes launch lambdas for them
 * into the root composable. The root composable first asks for a working folder. Once one exists,
 * it reacts to the runtime's permission and calendar requests and shows one full screen picked
 * from a remembered enum. When that enum is on the main screen, it shows the drawer around the
 * dialogue bar, the tool panels, the mic, the long-conversation notice and the main content.
 * Nearly all state and actions live on the runtime; the composables only read its fields and hand
 * its reference objects to the screens.
 */
package com.dortanex.android

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.android.llm.LlamaNative
import com.dortanex.android.speech.SttModelStore
import com.dortanex.android.ui.CloudFilesScreen
import com.dortanex.android.ui.ContactsScreen
import com.dortanex.android.ui.EmailsScreenCall
import com.dortanex.android.ui.HistoryScreen
import com.dortanex.android.ui.L
import com.dortanex.android.ui.LocalAiUi
import com.dortanex.android.ui.NewsSourcesScreen
import com.dortanex.android.ui.ProjectImagesAndPages
import com.dortanex.android.ui.ProjectNewFileForm
import com.dortanex.android.ui.ProjectScreenAssetPreview
import com.dortanex.android.ui.ProjectScreenColumnContent
import com.dortanex.android.ui.ProjectScreenCall
import com.dortanex.android.ui.SettingsScreen
import com.dortanex.core.ConversationLibrary
import com.dortanex.core.DialogueState
import com.dortanex.core.Personalities
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates the runtime and registers the result launchers. Every launcher callback passes its
 * result straight to the runtime.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any content is set. The launcher callbacks below only run after
     * a launch from that content, so they always find it initialised. Each onCreate builds a fresh
     * runtime on the application context.
     */
    private lateinit var runtime: DortanexRuntime

    /** The system's folder picker; its answer becomes the working folder. */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) runtime.chooseFolder(uri)
    }

    /** The system's location permission request; a tool that needs the position asks again later. */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    /** The system's calendar permission request; the calendar tool asks again once it is granted. */
    private val calendarPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    /** The settings backup's pickers: where the .json or the .zip goes, and the .json to import. */
    private val exportSettingsPicker = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { it?.let(runtime::exportSettings) }
    /**
     * Both export pickers and the import picker ignore a cancelled pick, which arrives as a null
     * uri. A picked uri goes to the matching runtime method.
     */
    private val exportAllPicker = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { it?.let(runtime::exportAll) }
    private val importSettingsPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let(runtime::importSettings) }

    /** The system's image picker of the project screen's "+ images"; the picked images join the project. */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        ImportProjectImagesReference(runtime).invoke(uris)
    }

    /**
     * The launchers are registered as property initialisers, before the activity starts, and
     * onCreate only wires their launch calls into the composable tree.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the application context, so the runtime holds no reference to this activity
        // instance.
        runtime = DortanexRuntime(applicationContext)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Arguments in order: the folder picker with no starting location, the
                    // calendar read and write permissions, the image picker filtered to any image
                    // type, and the three backup pickers with their suggested file names.
                    DialogiaApp(
                        runtime, { folderPicker.launch(null) }, { calendarPermission.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) }, { imagePicker.launch("image/*") },
                        SettingsBackupPickers({ exportSettingsPicker.launch("reglages.json") }, { exportAllPicker.launch("sauvegarde.zip") }) { importSettingsPicker.launch(arrayOf("application/json")) },
                    ) {
                        // The trailing lambda is onRequestLocation, which asks for both fine and
                        // coarse location together.
                        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                }
            }
        }
    }
}

/**
 * The whole app: the first-run folder choice, then the drawer around the main screen and the tools'
 * panels; [onRequestLocation] asks for the location permission when a tool found no position.
 */
@Composable
fun DialogiaApp(runtime: DortanexRuntime, onChooseFolder: () -> Unit, onRequestCalendar: () -> Unit = {}, onPickImages: () -> Unit = {}, backup: SettingsBackupPickers = SettingsBackupPickers({}, {}, {}), onRequestLocation: () -> Unit) {
    // Keyed on the current language and placed before the folder check, so the language sync also
    // runs on the first-run screen and runs again whenever the language changes.
    LaunchedEffect(runtime.getAppLanguage(), block = DortanexAppLanguageSync(runtime))
    // Until a working folder exists, only the folder choice is drawn, and none of the effects or
    // screens below run.
    if (runtime.storage == null) {
        FolderChoice(onChooseFolder)
        return
    }
    // Each of these effects restarts whenever its runtime flag changes. The action it runs decides
    // whether to launch the system request.
    LaunchedEffect(runtime.locationPermissionNeeded) { RequestLocationPermissionAction(runtime, onRequestLocation).invoke() }
    LaunchedEffect(runtime.calendarPermissionNeeded) { CalendarPermissionAction(runtime, onRequestCalendar).invoke() }
    // Read here because a composition local cannot be read inside the effect's coroutine block.
    val mainContext = LocalContext.current
    LaunchedEffect(runtime.calendarIntentRequest) { CalendarIntentAction(runtime, mainContext).invoke() }
    // Kept with remember, not rememberSaveable, so the app returns to the main screen whenever the
    // activity is recreated. Each branch below draws one full screen and returns. The news
    // sources, diagnostic and emails screens go back to settings; every other screen goes back to
    // main.
    var screen by remember { mutableStateOf(Screen.MAIN) }
    if (screen == Screen.SETTINGS) {
        SettingsContent(runtime, backup, onOpenEmails = { screen = Screen.EMAILS }, onOpenDiagnostic = { screen = Screen.DIAGNOSTIC }, onOpenNewsSources = { screen = Screen.NEWS_SOURCES }) { screen = Screen.MAIN }
        return
    }
    if (screen == Screen.NEWS_SOURCES) {
        NewsSourcesScreen(runtime.newsSources, ApplyNewsSourcesReference(runtime)) { screen = Screen.SETTINGS }
        return
    }
    if (screen == Screen.CLOUD) {
        // Loads the listing once each time the cloud screen enters composition.
        LaunchedEffect(Unit) { LoadCloudFilesAction(runtime).invoke() }
        // Holds the last file opened, so the download button saves that file. downloadMessage
        // shows whatever the runtime's download callback reports.
        var openedCloudFile by remember { mutableStateOf("") }
        var downloadMessage by remember { mutableStateOf<String?>(null) }
        CloudFilesScreen(
            runtime.cloudApp, runtime.cloudPath, runtime.cloudFiles, runtime.cloudFileContent, runtime.cloudError, runtime.cloudLoading,
            runtime::openCloudFolder, { openedCloudFile = it; runtime.openCloudFile(it) }, CloudGoUpAction(runtime), CloseCloudFileAction(runtime),
            { runtime.scope.launch { runtime.loadCloudFiles(runtime.cloudPath, true) } },
            downloadMessage, { runtime.downloadCloudFile(openedCloudFile) { downloadMessage = it } },
        ) { screen = Screen.MAIN }
        return
    }
    if (screen == Screen.CONTACTS) {
        ContactsScreen(
            { screen = Screen.MAIN }, SearchContactsAction(runtime), SaveContactAction(runtime), runtime::deleteContact,
            RememberedContactTagsAction(runtime), ImportContactsVcfReference(runtime),
        )
        return
    }
    if (screen == Screen.PROJECT) {
        // The project screen tracks the runtime's active project. Its effect reloads the screen's
        // data each time that project changes.
        val project = runtime.activeProject
        LaunchedEffect(project) { runtime.loadProjectScreen() }
        // viewing is the opened asset, or null while the project overview shows. viewingText is
        // the text-view toggle, reset to false each time an asset is opened. assetDraft is the
        // editable text of the opened asset.
        val viewing = remember { mutableStateOf<ProjectAsset?>(null) }
        val viewingText = remember { mutableStateOf(false) }
        val assetDraft = remember { mutableStateOf("") }
        val opened = viewing.value
        if (opened != null) {
            // Fills the draft from the file on disk. When reading returns null, it falls back to
            // the content the asset already holds.
            LaunchedEffect(opened) { assetDraft.value = runtime.readProjectAsset(opened.path) ?: opened.content }
            // Sending a draft submits the path, a blank line and the draft. For example, path
            // notes/a.md with draft hi submits "notes/a.md\n\nhi", then returns to the main
            // screen.
            ProjectScreenColumnContent(
                opened, runtime::projectAssetUri, StopReadingReference(runtime), viewingText, viewing, runtime.reading, SpeakTextReference(runtime), { path, draft -> runtime.submitText("$path\n\n$draft"); screen = Screen.MAIN },
                DeleteProjectAssetReference(runtime), assetDraft, WriteProjectAssetReference(runtime),
            )
            return
        }
        // With no active project this screen cannot draw, so the assignment sends the app back to
        // main on the next composition.
        if (project != null) ProjectScreenCall(
            project, runtime.projectAssets, runtime.projectImages, ConversationLibrary.forProject(runtime.conversations, project.name), runtime.projectUpdate,
            runtime.conversationVolumeReason(), UpdateProjectFromConversationReference(runtime), NewConversationRef(runtime),
            { if (assetDraft.value.isNotEmpty()) ProjectScreenAssetPreview(assetDraft).invoke() },
            { viewingText.value = false; viewing.value = it }, { runtime.deleteProjectAsset(it.path) },
            { runtime.openConversation(it.id); screen = Screen.MAIN }, { runtime.renameConversation(it.id, it.title) }, {}, false, { assetDraft.value = it },
            DismissProjectUpdateReference(runtime), {
                // The images and pages section. Picked images go through the activity's image
                // picker, and tapping an entry opens it as the viewed asset.
                ProjectImagesAndPages(runtime.projectImages, onPickImages, ResolveUriReference(runtime), DeleteProjectImageReference(runtime), runtime.webpages) { viewing.value = it }
                ProjectNewFileForm(project.name, WriteProjectAssetReference(runtime))
            },
            runtime.projectSettings(), runtime.skillCatalog.skills, SaveProjectSettingsReference(runtime), { screen = Screen.MAIN }, 0, 0, 0,
        ).invoke() else screen = Screen.MAIN
        return
    }
    // The history shows only the conversations of the active project. When no project is active,
    // the null name is passed as it is.
    if (screen == Screen.HISTORY) {
        HistoryScreen(
            ConversationLibrary.forProject(runtime.conversations, runtime.activeProject?.name),
            { runtime.openConversation(it); screen = Screen.MAIN }, RenameConversationReference(runtime), DeleteConversationReference(runtime),
            { NewConversationRef(runtime).invoke(); screen = Screen.MAIN },
        ) { screen = Screen.MAIN }
        return
    }
    if (screen == Screen.DIAGNOSTIC) {
        // The journal of turn records, the remote diagnostic switch and the journal clearing, with
        // back leading to settings.
        DiagnosticScreen(
            runtime.turnRecords, runtime.remoteDiagnosticEnabled, ApplyRemoteDiagnosticRef(runtime), ClearJournalRef(runtime),
        ) { screen = Screen.SETTINGS }
        return
    }
    if (screen == Screen.EMAILS) {
        // The emails screen receives one reference object per runtime operation, from account
        // listing to draft sending, and goes back to settings.
        EmailsScreenCall(
            { screen = Screen.SETTINGS }, ListEmailAccountsReference(runtime), SaveEmailAccountReference(runtime), ListEmailMessagesReference(runtime),
            SyncEmailsReference(runtime), BuildEmailReportReference(runtime), LatestEmailReportReference(runtime), EmailDraftForReference(runtime),
            SaveEmailDraftReference(runtime), SendEmailDraftReference(runtime), EmailProviderNoticeReference(runtime), 0, 0,
        ).invoke()
        return
    }
    // The main screen. The drawer's state and the scope that opens and closes it are created here
    // and shared with AppDrawer.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { AppDrawer(runtime, drawerState, scope, onChooseFolder) { screen = it } },
    ) {
        Column {
        // True while the personality chooser is open. Choosing a preset closes it, then applies
        // the choice.
        var choosing by remember { mutableStateOf(false) }
        // One entry per default personality, labelled by first name and role, for example "Ana ·
        // guide".
        val presets = Personalities.defaults.map { ModelInfo(PersonalityPreset(it), it.firstName + " · " + it.role) }
        DialogueScreenContentCall(
            runtime.personality.firstName, choosing, runtime.status.state, runtime.status.state != DialogueState.THINKING,
            { choosing = true }, { choosing = false },
            { choosing = false; SelectPersonalityRef(runtime).invoke(it.personality) }, {},
            { ApplyLanguageAction(runtime).invoke(it.tag) }, NewConversationRef(runtime), presets, 0, 0, 0,
        ).invoke()
        // Drawn in this order inside the Column, above the main content: tool panels, mic button,
        // long-conversation notice.
        toolPanels(runtime)
        micButton(runtime)
        longConversationNotice(runtime)
        // The arguments follow mainScreenContent's parameters in order. The STT loading flag is
        // true while a check runs, or while a bundled-model install is in progress with no error
        // and not finished. The station panel receives null, false, an empty list and an empty
        // name.
        MainScreenContentCall(
            drawerState, runtime.status, runtime.conversation, L.s.appTitle, runtime.personality, runtime.sttReport, true,
            runtime.sttSample, { runtime.playSttSample() }, { runtime.stopSttSample() }, { runtime.recordSttSample() }, { runtime.runSttCheck(it.label) },
            InterruptResponseRef(runtime), { runtime.scope.launch { runtime.installBundledModels() } }, { runtime.deleteSttBundle(it.label) },
            SttModelStore.bundles(runtime.context).map { SttModelDownloadOption(it.backend.label) },
            sttStatusText(runtime.sttCheckState, runtime.installProgress), runtime.installProgress?.currentPath.orEmpty(),
            runtime.sttChecking || runtime.installProgress?.let { it.error == null && !it.isFinished } == true,
            StarMessageRef(runtime), runtime::searchNotes, { runtime.searchNotes(runtime.notesQuery) }, runtime.notes, "Notes", { screen = Screen.PROJECT },
            null, false, {}, emptyList(), "", {},
            L.s.projectFmt.format(runtime.activeProject?.name ?: L.s.none), {}, SubmitTextRef(runtime), runtime.musicGenres.toSet(),
            { genre, checked -> ApplyMusicGenresAction(runtime).invoke(if (checked) runtime.musicGenres + genre else runtime.musicGenres - genre) },
            runtime.notesSearchEnabled, ApplyNotesSearchReference(runtime), {}, NewConversationRef(runtime),
            ApplyLanguageAction(runtime), {},
            runtime.starred.toList(), runtime.localEngineState, runtime.modelDownload, 0, 0, 0, 0, 0, 0, 0,
        ).invoke()
        }
    }
}

/** The settings backup's pickers, as the activity launches them. */
class SettingsBackupPickers(val exportSettings: () -> Unit, val exportAll: () -> Unit, val importSettings: () -> Unit)

/** The screens the drawer opens. */
private enum class Screen { MAIN, SETTINGS, DIAGNOSTIC, EMAILS, NEWS_SOURCES, HISTORY, CONTACTS, CLOUD, PROJECT }

/** The settings screen on the runtime's settings; sections not joined yet stay inert. */
@Composable
private fun SettingsContent(runtime: DortanexRuntime, backup: SettingsBackupPickers, onOpenEmails: () -> Unit, onOpenDiagnostic: () -> Unit, onOpenNewsSources: () -> Unit, onBack: () -> Unit) {
    // Gathers the on-device model's download, engine state, stats, context size, native-library
    // availability and installed-models revision, with its actions, into one value for the
    // settings screen.
    val local = LocalAiUi(
        runtime.modelDownload, runtime.localEngineState, runtime.localStats, runtime.localEngine.contextSize,
        LlamaNative.isAvailable, runtime.localModelsRevision, LocalModelInstalledCheck(runtime),
        DownloadLocalModelAction(runtime), CancelLocalDownloadAction(runtime), DeleteLocalModelAction(runtime),
    )
    SettingsScreen(
        runtime.llmConfig, runtime.search, runtime.probeState, runtime.accountCheckMessage, runtime.accountChecking,
        runtime.getAppLanguage(), ApplyLanguageAction(runtime), runtime.newsSources.size, runtime.weatherCity,
        runtime.musicGenres, ApplyMusicGenresAction(runtime), runtime.cloudApp, ApplyCloudAppAction(runtime),
        onOpenNewsSources, onOpenEmails, runtime::saveSettings, runtime::probe, CheckSearchAccountAction(runtime), DismissProbeAction(runtime),
        local, backup.exportSettings, backup.exportAll, backup.importSettings, runtime.indexReport, runtime.indexRunning, RunIndexDiagnosticAction(runtime), onOpenDiagnostic, onBack,
    )
    // Any backup error is shown over the settings screen. Dismissing the dialog in either way
    // clears it on the runtime.
    runtime.backupError?.let { message ->
        AlertDialog(
            onDismissRequest = { runtime.backupError = null }, text = { Text(message) },
            confirmButton = { TextButton(onClick = { runtime.backupError = null }) { Text(L.s.dismiss) } },
        )
    }
}

/** First run: how to make the working folder, and the button that opens the system's picker. */
@Composable
private fun FolderChoice(onChooseFolder: () -> Unit) {
    // Shown until the runtime has storage. The button only launches the system picker; the
    // picker's callback in the activity applies the chosen folder.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(L.s.workingFolder, style = MaterialTheme.typography.headlineSmall)
        Text(L.s.onboardingText)
        Button(onClick = onChooseFolder) { Text(L.s.chooseFolder) }
    }
}

/** The drawer: the projects (open, create, rename, delete) and the working folder. */
@Composable
private fun AppDrawer(
    runtime: DortanexRuntime, drawerState: DrawerState, scope: CoroutineScope, onChooseFolder: () -> Unit, onOpen: (Screen) -> Unit,
) {
    // Each holds a project name while its dialog is open, and null otherwise. Rename and delete
    // take the active project's name, so with no active project neither dialog opens.
    var renaming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<String?>(null) }
    val projects = runtime.projects
    ModalDrawerSheet {
        // The sheet keeps its full width whatever it lists: a sheet whose width changes (the first
        // project replacing "no project") moves the drawer's anchors and turns its closing back.
        Text(L.s.projects, Modifier.fillMaxWidth().padding(16.dp), style = MaterialTheme.typography.titleMedium)
        // The empty-list placeholder. The sheet keeps its full width either way, as the comment
        // above explains.
        if (projects.isEmpty()) Text(L.s.noProject, Modifier.padding(16.dp))
        projects.forEach { project ->
            val selected = project.name == runtime.activeProject?.name
            // The active project is matched by name. Tapping an item opens that project, then
            // closes the drawer in the shared scope.
            NavigationDrawerItem(
                label = { Row(content = AppDrawerProjectLabel(selected, project).content) },
                selected = selected,
                onClick = {
                    OpenProjectRef(runtime).invoke(project.name)
                    scope.launch(block = CloseDrawerAfterOpen(drawerState))
                },
            )
        }
        Row {
            // The new project's name is derived from the current list, so it does not depend on
            // any input from the user.
            TextButton(onClick = {
                CreateProjectRef(runtime).invoke(ProjectLibrary.defaultName(projects))
                scope.launch(block = CloseDrawerAfterCreate(drawerState))
            }) { Text(L.s.newProject) }
            TextButton(onClick = { renaming = runtime.activeProject?.name }) { Text(L.s.rename) }
            TextButton(onClick = { deleting = runtime.activeProject?.name }) { Text(L.s.delete) }
        }
        // The full screens the drawer opens. Each button switches the screen, then closes the
        // drawer.
        val screens = listOf(
            Screen.PROJECT to L.s.projectFiles, Screen.HISTORY to L.s.history, Screen.CLOUD to L.s.cloud,
            Screen.CONTACTS to L.s.contacts, Screen.SETTINGS to L.s.settings,
        )
        for ((target, label) in screens) {
            TextButton(onClick = {
                onOpen(target)
                scope.launch(block = CloseDrawerAfterNavigate(drawerState))
            }) { Text(label) }
        }
        // Opens the system folder picker again, then closes the drawer. The chosen folder replaces
        // the working folder through the activity's callback.
        TextButton(onClick = {
            onChooseFolder()
            scope.launch(block = CloseDrawerAfterNavigate(drawerState))
        }) { Text(L.s.workingFolder) }
    }
    // The text field starts from the current name, and because its state lives inside this branch,
    // every new rename dialog starts fresh. The typed name is sanitised before the rename, and the
    // drawer closes afterwards.
    renaming?.let { from ->
        var name by remember { mutableStateOf(from) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(L.s.renameProjectTitle) },
            text = { OutlinedTextField(name, { name = it }, label = { Text(L.s.sourceName) }) },
            confirmButton = {
                TextButton(onClick = {
                    RenameProjectRef(runtime).invoke(from, ProjectLibrary.sanitizedName(name))
                    renaming = null
                    scope.launch(block = CloseDrawerAfterRename(drawerState))
                }) { Text(L.s.rename) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(L.s.cancel) } },
        )
    }
    // Asks for confirmation with the project's name, deletes only on confirm, then closes the
    // drawer.
    deleting?.let { name ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(L.s.deleteProject) },
            text = { Text(L.s.deleteProjectConfirmFmt.format(name)) },
            confirmButton = {
                TextButton(onClick = {
                    DeleteProjectRef(runtime).invoke(name)
                    deleting = null
                    scope.launch(block = CloseDrawerAfterDelete(drawerState))
                }) { Text(L.s.delete) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(L.s.cancel) } },
        )
    }
}
