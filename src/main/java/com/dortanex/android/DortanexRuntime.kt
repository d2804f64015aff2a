package com.dortanex.android

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.provider.CalendarContract
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.dortanex.android.llm.LlamaCppEngine
import com.dortanex.android.mail.ImapMailRepository
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.LocalLlmService
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.android.llm.LocalModelStore
import com.dortanex.android.notes.NoteIndexHolder
import com.dortanex.android.project.ProappliStorage
import com.dortanex.android.settings.LlmSettingsStore
import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.android.speech.DialogueVoicePipeline
import com.dortanex.android.speech.ResponseSpeaker
import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.android.speech.TtsModelStore
import com.dortanex.android.history.ConversationStore
import com.dortanex.core.AgendaCloudTool
import com.dortanex.core.AgendaEntry
import com.dortanex.core.AgendaOutcome
import com.dortanex.core.ApplicationDatabase
import com.dortanex.core.CalendarInfo
import com.dortanex.core.CalendarRequest
import com.dortanex.core.CalendarTool
import com.dortanex.core.CloudDataTool
import com.dortanex.core.CloudFile
import com.dortanex.core.CloudFilesException
import com.dortanex.core.ContactRecord
import com.dortanex.core.ContactsTool
import com.dortanex.core.LlmTool
import com.dortanex.core.LoadSkillTool
import com.dortanex.core.McpLlmTool
import com.dortanex.core.ReadProjectSectionTool
import com.dortanex.core.SkillCatalog
import com.dortanex.core.UpdateProjectTool
import com.dortanex.core.EmailAccountRecord
import com.dortanex.core.EmailDraftRecord
import com.dortanex.core.EmailMessageRecord
import com.dortanex.core.EmailReportRecord
import com.dortanex.core.EmailTool
import com.dortanex.core.MailCredential
import com.dortanex.core.MailRepository
import com.dortanex.core.CloudFilesClient
import com.dortanex.core.ConversationLibrary
import com.dortanex.core.ConversationMessage
import com.dortanex.core.ConversationVolume
import com.dortanex.core.DialogueEvent
import com.dortanex.core.DialogueOrchestrator
import com.dortanex.core.DialogueState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.LlmProbe
import com.dortanex.core.LlmProviderFactory
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRequest
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LlmSettings
import com.dortanex.core.LlmToolRegistry
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalModels
import com.dortanex.core.LocalTurnStats
import com.dortanex.core.MeteoTool
import com.dortanex.core.MessageRole
import com.dortanex.core.MusicStation
import com.dortanex.core.MusicTool
import com.dortanex.core.NearbyPlace
import com.dortanex.core.NearbyTool
import com.dortanex.core.NewsArticle
import com.dortanex.core.NewsTool
import com.dortanex.core.PageActionTool
import com.dortanex.core.Personality
import com.dortanex.core.ProjectFileTools
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.ProjectPaths
import com.dortanex.core.ProjectPrompts
import com.dortanex.core.RemoteDiagnosticLog
import com.dortanex.core.SaveWebImageTool
import com.dortanex.core.SearchAccount
import com.dortanex.core.SearchSettings
import com.dortanex.core.SitesTool
import com.dortanex.core.SortiesTool
import com.dortanex.core.StoredProject
import com.dortanex.core.StoredConversation
import com.dortanex.core.StoredTurn
import com.dortanex.core.SystemPrompt
import com.dortanex.core.TurnJournal
import com.dortanex.core.TurnRecord
import com.dortanex.core.VCardImportSummary
import com.dortanex.core.VCardParser
import com.dortanex.core.WebCommand
import com.dortanex.core.WebImageResult
import com.dortanex.core.WebPageTool
import com.dortanex.core.WebSearchTool
import com.dortanex.core.createLlmHttpClient
import com.dortanex.core.notes.NoteIndex
import io.ktor.client.HttpClient
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The app's state and wiring: the working folder, the settings, the current project and the
 * dialogue with the LLM. The screens read its Compose state; the bindings (the *Ref, *Action and
 * Apply* files) call its members.
 */
class DortanexRuntime(val context: Context, val client: HttpClient = createLlmHttpClient(), private val mailRepository: MailRepository = ImapMailRepository()) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val settings = LlmSettingsStore(context)

    /** The working folder, or null until the user has chosen one. */
    var storage: ProappliStorage? by mutableStateOf(null)
        private set
    /** The working folder's skills index, read when the folder opens; an unreadable one gives no skills. */
    var skillCatalog = SkillCatalog(emptyList())
        private set
    var projects: List<StoredProject> by mutableStateOf(emptyList())
        private set
    var activeProject: StoredProject? by mutableStateOf(null)
        private set
    /** The hashes of the active project's kept answers, from its `retenu` notes. */
    var starred: Set<String> by mutableStateOf(emptySet())
        private set
    var personality: Personality by mutableStateOf(settings.loadPersonality())
        private set
    private var language: String by mutableStateOf(settings.loadLanguage())

    // --- dialogue ---
    var llmConfig: LlmRuntimeConfig by mutableStateOf(settings.load())
        private set
    var status: DialogueStatus by mutableStateOf(DialogueStatus())
        private set
    /** The finished turns of the conversation, question then answer. */
    var conversation: List<String> by mutableStateOf(emptyList())
        private set
    var probeState: ProbeState by mutableStateOf(ProbeState.Idle)
        private set
    val journal = TurnJournal()
    var turnRecords: List<TurnRecord> by mutableStateOf(emptyList())
    var remoteDiagnosticEnabled: Boolean by mutableStateOf(settings.loadRemoteDiagnostic())
        private set
    val modelStore = LocalModelStore(context)
    val localEngine = LlamaCppEngine(context) { modelStore.installedFile(LocalModels.byId(effectiveLlmConfig().model)) }
    var localEngineState: LocalEngineState by mutableStateOf(LocalEngineState.Unloaded)
    var modelDownload: ModelDownloadState by mutableStateOf(ModelDownloadState.Idle)
    var localStats: LocalTurnStats? by mutableStateOf(null)
    /** Bumped when a model is deleted, so the settings read the installed files again. */
    var localModelsRevision: Int by mutableStateOf(0)
        private set
    private val turnStats = mutableListOf<LocalTurnStats>()
    private var downloadJob: Job? = null
    private var localServiceRunning = false
    // --- what the web and place tools show: news, found images, nearby places, radio, web page ---
    var newsQuery: String by mutableStateOf("")
    var newsArticles: List<NewsArticle> by mutableStateOf(emptyList())
    var searchImagesQuery: String by mutableStateOf("")
    var searchImages: List<WebImageResult> by mutableStateOf(emptyList())
    var imageSaving: Boolean by mutableStateOf(false)
    var imageSaveMessage: String? by mutableStateOf(null)
    var projectImages: List<ProjectImage> by mutableStateOf(emptyList())
    var nearbyQuery: String by mutableStateOf("")
    var nearbyPlaces: List<NearbyPlace> by mutableStateOf(emptyList())
    /** Set when a tool needed the position and none is known; the screen then asks for it. */
    var locationPermissionNeeded: Boolean by mutableStateOf(false)
    internal var musicPlaying: MusicStation? by mutableStateOf(null)
    var musicLoading: Boolean by mutableStateOf(false)
    private var musicPlayer: ExoPlayer? = null
    /** The page shown in the web page panel, or null when it is closed. */
    var webPageUrl: String? by mutableStateOf(null)
    private var webExecutor: (suspend (WebCommand) -> String)? = null
    private val databases = mutableMapOf<String, ApplicationDatabase>()
    /** The cloud account is the search account of the settings. */
    private val cloud = CloudFilesClient(
        client,
        login = { settings.loadSearch().login },
        password = { settings.loadSearch().password },
        cachedToken = { settings.loadCloudToken(settings.loadSearch().login) },
        saveToken = { settings.saveCloudToken(settings.loadSearch().login, it) },
    )
    /** The model's tools; made again when the search account changes, which the web tools hold. */
    var toolRegistry = buildToolRegistry()
        private set
    val playback = AndroidAudioPlayback()
    val speaker = ResponseSpeaker(scope, { tts }, playback, { orchestrator.handle(it) }, { personality.pauseMs })
    lateinit var orchestrator: DialogueOrchestrator
        private set
    private var statusJob: Job? = null

    private fun buildToolRegistry(): LlmToolRegistry {
        val search = settings.loadSearch()
        return projectRegistry(ProjectFileTools.all(ProjectFiles(this)) + listOf(
            MeteoTool(client) { settings.loadWeatherCity() },
            MusicTool(client, { musicGenres }, { _, stations -> scope.launch { playStations(stations) } }, { scope.launch { stopMusicTask() } }),
            NearbyTool(client, ::positionOrRequest) { query, places -> scope.launch { applyNearbyResults(query, places) } },
            NewsTool(client, search, { settings.loadNewsSources().map { it.second } }) { query, articles ->
                scope.launch { applyNewsSearch(query, articles) }
            },
            WebSearchTool(client, search) { query, images -> scope.launch { applyImageSearch(query, images) } },
            WebPageTool(client),
            PageActionTool(
                openPage = { url -> scope.launch { applyWebPageUrl(url) } },
                isPageOpen = { webPageUrl != null },
                runCommand = { command -> webExecutor?.let { runCommand(it, command) } },
                codePostal = { settings.loadDeliveryPostalCode().ifBlank { null } },
                saveCodePostal = settings::saveDeliveryPostalCode,
                resolveSite = { resolveWebsiteUrl(it) },
                recordSiteVisit = { recordWebsiteVisit(it) },
            ),
            SitesTool { applicationDatabaseFor("monapp") },
            SortiesTool({ args -> cloud.searchPublicEvents(searchPublicEventsDefaults("search_public_events", args)) }, ::positionOrRequest),
            newEmailTool(),
            newContactsTool(), newCalendarTool(),
            SaveWebImageTool(client, { activeProject?.name }, { searchImagesQuery }) { name, bytes, mime ->
                val store = storage
                val project = activeProject
                if (store == null || project == null) null else importImageBytes(store, project, name, bytes, mime)
            },
        ) + remainingTools())
    }

    init {
        scope.launch { localEngine.state.collect(LocalEngineStateCollector(this@DortanexRuntime)) }
        scope.launch { modelStore.download.collect(ModelDownloadStateCollector(this@DortanexRuntime)) }
        preferences.getString(KEY_TREE_URI, null)?.let { openFolder(Uri.parse(it)) }
        if (!this::orchestrator.isInitialized) rebuildOrchestrator()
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
        skillCatalog = runCatching { SkillCatalog.parse(opened.readSkillsIndex().orEmpty()) }.getOrDefault(SkillCatalog(emptyList()))
        storage = opened
        reloadProjects(activeProject?.name ?: ProappliStorage.DEFAULT_PROJECT, rebuild = true)
        return true
    }

    private fun reloadProjects(selected: String?, rebuild: Boolean = false) {
        val store = storage ?: return
        projects = store.listProjects().map { StoredProject(it, it, 0L) }.sortedWith(StoredProjectNameComparator())
        activeProject = projects.firstOrNull { it.name == selected } ?: projects.firstOrNull()
        // A project opened: the dialogue is made again on its own provider, tools and skills.
        if (rebuild) rebuildOrchestrator() else reloadActiveProject()
    }

    /** Hands the active project's `projet.md` to the dialogue. */
    fun reloadActiveProject() {
        val name = activeProject?.name
        orchestrator.setProjectContext(name, name?.let { storage?.readProjectMarkdown(it) })
        starred = storage?.let { store -> name?.let { starredHashes(store, it) } }.orEmpty()
    }

    fun getAppLanguage(): String = language

    fun applyLanguage(languageTag: String) {
        settings.saveLanguage(languageTag)
        language = settings.loadLanguage()
    }

    fun openProject(name: String) {
        reloadProjects(name, rebuild = name != activeProject?.name)
    }

    fun createProject(name: String) {
        storage?.ensureProject(name) ?: return
        reloadProjects(name, rebuild = true)
    }

    fun renameProject(from: String, to: String) {
        val store = storage ?: return
        if (store.renameProject(from, to)) reloadProjects(if (activeProject?.name == from) to else activeProject?.name)
    }

    fun deleteProject(name: String) {
        val store = storage ?: return
        if (store.deleteProject(name)) reloadProjects(activeProject?.name?.takeIf { it != name })
    }

    // --- the project screen ---
    /** The active project's projet.md, its files and the saved web pages, as the project screen shows them. */
    var projectMarkdown: String by mutableStateOf("")
    var projectAssets: List<ProjectAsset> by mutableStateOf(emptyList())
    var webpages: List<ProjectAsset> by mutableStateOf(emptyList())
    var projectUpdate: ProjectUpdateState? by mutableStateOf(null)

    /** Reads the active project's files again when the project screen opens. */
    fun loadProjectScreen() {
        val store = storage ?: return
        val project = activeProject ?: return
        projectMarkdown = store.readProjectMarkdown(project.name)
        projectAssets = store.listAssets(project.name)
        webpages = store.listWebpages()
        scope.launch { loadProjectImages(store, project) }
    }

    fun applyProjectContext() {
        orchestrator.setProjectContext(activeProject?.name, projectMarkdown)
    }

    fun touchProject(name: String) {
        projects = projects.map { if (it.name == name) it.copy(updatedAt = System.currentTimeMillis()) else it }
    }

    /** The text of a project file, or null when it can't be read. */
    suspend fun readProjectAsset(path: String): String? {
        val store = storage ?: return null
        return readProjectFile(store, path)
    }

    fun projectAssetUri(path: String): Uri? = storage?.uriFor(path)

    fun writeProjectAsset(path: String, content: String) {
        val store = storage ?: return
        val project = activeProject ?: return
        scope.launch {
            if (!writeFileOk(store, path, content)) return@launch
            applyProjectMarkdown(if (isProjectMarkdown(path)) content else projectMarkdown, store.listAssets(project.name), project)
        }
    }

    fun deleteProjectAsset(path: String) {
        val store = storage ?: return
        val project = activeProject ?: return
        scope.launch { if (deleteFileOk(store, path)) projectAssets = store.listAssets(project.name) }
    }

    fun deleteProjectImage(path: String) {
        val store = storage ?: return
        val project = activeProject ?: return
        scope.launch { if (deleteFileOk(store, path)) loadProjectImages(store, project) }
    }

    fun importProjectImages(uris: List<Uri>) {
        val store = storage ?: return
        val project = activeProject ?: return
        scope.launch {
            ProjectImageImport(store, project, uris).run()
            loadProjectImages(store, project)
        }
    }

    fun dismissProjectUpdate() {
        projectUpdate = null
    }

    fun projectSettings(): ProjectLlmSettings = activeProject?.name?.let { settings.loadProjectSettings(it) } ?: ProjectLlmSettings()

    /** The active project's own provider, model and tools; the dialogue is made again on them. */
    fun saveProjectSettings(projectSettings: ProjectLlmSettings) {
        val project = activeProject ?: return
        settings.saveProjectSettings(project.name, projectSettings)
        rebuildOrchestrator()
    }

    // --- project files, as the model's file tools reach them ---

    /** A file name as the model gives it, made a path of the working folder. */
    fun resolvePath(name: String): String? {
        val project = activeProject?.name ?: return null
        val clean = name.trim().trimStart('/')
        return if (clean.startsWith("documents/")) clean else "documents/$project/$clean"
    }

    fun isProjectMarkdown(path: String): Boolean = ProjectPaths.isProjectFile(path)

    fun onFileWritten() {
        scope.launch { reloadProjectAfterWrite(this@DortanexRuntime) }
    }

    fun onFileDeleted() {
        scope.launch { reloadProjectAfterDelete(this@DortanexRuntime) }
    }

    // --- the dialogue ---

    /** The saved LLM settings with the active project's own provider and model over them. */
    fun effectiveLlmConfig(): LlmRuntimeConfig {
        val project = activeProject?.name?.let { settings.loadProjectSettings(it) } ?: return llmConfig
        val type = project.provider ?: return llmConfig.copy(model = project.model ?: llmConfig.model)
        return settings.configForType(type, llmConfig).let { it.copy(model = project.model ?: it.model) }
    }

    private fun rebuildOrchestrator() {
        toolRegistry = buildToolRegistry()
        val config = effectiveLlmConfig()
        val provider = LlmProviderFactory.create(
            config, client, localEngine = localEngine, toolRegistry = toolRegistry,
            onLocalStats = { stats -> turnStats += stats; scope.launch { applyLocalStats(stats) } },
        )
        statusJob?.cancel()
        if (this::orchestrator.isInitialized) orchestrator.close()
        if (this::orchestrator.isInitialized) finishConversation()
        orchestrator = DialogueOrchestrator(
            scope,
            provider,
            LlmSettings(config.model, config.temperature),
            SystemPrompt.build(
                webSearch = settings.loadSearch().isEnabled,
                personality = personality,
                modelName = config.model,
                localModel = config.type == LlmProviderType.LOCAL,
                enabledTools = toolRegistry.snapshot().map { it.spec.name }.toSet(),
                skillsIndex = projectSkills().promptSummary(toolRegistry.snapshot().map { it.spec.name }.toSet()),
            ),
            knowledge = NoteKnowledgeSource(this),
            onTrace = { trace ->
                val stats = turnStats.toList().also { turnStats.clear() }
                scope.launch(Dispatchers.Default) {
                    runRecordTurn(config.type == LlmProviderType.LOCAL, this@DortanexRuntime, trace, stats,
                        toolRegistry.toolsPayload(), config, activeProject?.name.orEmpty())
                }
            },
        )
        statusJob = scope.launch { orchestrator.state.collect(StatusFlowCollector(this@DortanexRuntime)) }
        conversation = emptyList()
        reloadActiveProject()
        syncLocalService()
    }

    // --- the on-device model ---

    /** Keeps the local model's service running while the local engine is loading or loaded. */
    fun syncLocalService() {
        val state = localEngineState
        val wanted = effectiveLlmConfig().type == LlmProviderType.LOCAL &&
            state !is LocalEngineState.Unloaded && state !is LocalEngineState.Failed
        if (wanted) {
            LocalLlmService.start(context, ready = state is LocalEngineState.Ready)
        } else if (localServiceRunning) {
            LocalLlmService.stop(context)
        }
        localServiceRunning = wanted
    }

    fun isLocalModelInstalled(model: LocalModel): Boolean = modelStore.isInstalled(model)

    fun downloadLocalModel(model: LocalModel) {
        if (downloadJob?.isActive == true) return
        downloadJob = scope.launch { modelStore.downloadModel(model) }
    }

    fun cancelLocalDownload() {
        downloadJob?.cancel()
    }

    fun deleteLocalModel(model: LocalModel) {
        scope.launch {
            localEngine.unload()
            modelStore.delete(model)
            localModelsRevision++
        }
    }

    /**
     * The orchestrator's state, as the screens show it; a finished turn joins the conversation when
     * the next one starts, or when speech clears it (the voice's next turn, or its barge-in).
     */
    fun commitStatus(next: DialogueStatus) {
        if ((next.state == DialogueState.THINKING && status.state != DialogueState.THINKING || next.transcript.isEmpty()) && status.transcript.isNotEmpty()) {
            conversation = conversation + listOf(status.transcript, status.response)
        }
        saveFinishedTurn(status, next)
        status = next
    }

    fun submitText(text: String) {
        scope.launch { orchestrator.handle(DialogueEvent.TranscriptionFinal(text)) }
    }

    fun interruptResponse() {
        speaker.stop()
        scope.launch { orchestrator.handle(DialogueEvent.UserInterrupted) }
    }

    fun newConversation() {
        speaker.stop()
        rebuildOrchestrator()
    }

    fun selectPersonality(persona: Personality) {
        settings.savePersonality(persona)
        personality = persona
        rebuildOrchestrator()
    }

    /** Saves the LLM settings; the next turn goes to the provider they name. */
    fun saveLlmConfig(config: LlmRuntimeConfig) {
        settings.save(config)
        llmConfig = settings.load()
        rebuildOrchestrator()
    }

    /** The connection test: one short prompt to the provider of [config]. */
    fun probe(config: LlmRuntimeConfig) {
        probeState = ProbeState.Running
        scope.launch {
            val started = System.currentTimeMillis()
            probeState = runCatching {
                LlmProbe.run(LlmProviderFactory.create(config, client, localEngine = localEngine))
            }.fold(
                { ProbeState.Success(it, System.currentTimeMillis() - started) },
                { ProbeState.Failure(it.message ?: it.toString()) },
            )
        }
    }

    /** The settings screen's Save: LLM settings, search account and weather city. */
    fun saveSettings(config: LlmRuntimeConfig, search: SearchSettings, weatherCity: String) {
        settings.saveSearch(search)
        settings.saveWeatherCity(weatherCity)
        this.search = settings.loadSearch()
        this.weatherCity = settings.loadWeatherCity()
        toolRegistry = buildToolRegistry()
        saveLlmConfig(config)
    }

    /** The saved search account and weather city, as the settings screen shows them. */
    var search: SearchSettings by mutableStateOf(settings.loadSearch())
        private set
    var weatherCity: String by mutableStateOf(settings.loadWeatherCity())
        private set
    var musicGenres: List<String> by mutableStateOf(settings.loadMusicGenres())
        private set
    var cloudApp: String by mutableStateOf(settings.loadCloudApp())
        private set
    var accountCheckMessage: String? by mutableStateOf(null)
    var accountChecking: Boolean by mutableStateOf(false)

    fun applyMusicGenres(genres: List<String>) {
        settings.saveMusicGenres(genres)
        musicGenres = settings.loadMusicGenres()
    }

    fun applyCloudApp(app: String) {
        settings.saveCloudApp(app)
        cloudApp = settings.loadCloudApp()
    }

    /** The search account's check against its relay, as typed in the settings. */
    fun checkSearchAccount(search: SearchSettings) {
        accountChecking = true
        accountCheckMessage = null
        scope.launch { applyAccountCheck(SearchAccount.verify(client, search)) }
    }

    fun dismissProbe() {
        probeState = ProbeState.Idle
    }

    /** Keeps a question and its answer as a note of the active project. */
    fun starMessage(question: String, answer: String?) {
        val store = storage ?: return
        val project = activeProject?.name ?: return
        scope.launch {
            starred = withContext(Dispatchers.IO) { StarredNoteWriter(project, question, answer.orEmpty(), store).run(); starredHashes(store, project) }
        }
    }

    suspend fun fetchImageBitmap(url: String?): ImageBitmap? {
        if (url.isNullOrBlank()) return null
        return runCatching {
            val bytes = fetchImageBytes(url).first
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }.getOrNull()
    }

    // --- the panels of the web and place tools ---

    fun clearNews() {
        newsQuery = ""
        newsArticles = emptyList()
    }

    fun clearSearchImages() {
        searchImagesQuery = ""
        searchImages = emptyList()
        imageSaveMessage = null
    }

    /** Saves a found image in the active project's images. */
    fun saveSearchedImage(image: WebImageResult) {
        val store = storage ?: return
        val project = activeProject ?: return
        imageSaving = true
        scope.launch { saveSearchedImage(image, store, project) }
    }

    /** A found image's file name: the search's words, else the name in its URL (as enregistrer_image names it). */
    internal fun suggestedImageName(image: WebImageResult): String =
        if (searchImagesQuery.isNotBlank()) SaveWebImageTool.slugify(searchImagesQuery)
        else (image.originale ?: image.vignette).substringBefore('?').substringAfterLast('/').ifBlank { "image" }

    fun clearNearby() {
        nearbyQuery = ""
        nearbyPlaces = emptyList()
    }

    /** The phone's last known position, or null without the location permission or a fix. */
    fun currentPosition(): Pair<Double, Double>? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val location = manager.getProviders(true)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        return location.latitude to location.longitude
    }

    /** The position for a tool; without one, the screen asks for the location permission. */
    private fun positionOrRequest(): Pair<Double, Double>? =
        currentPosition() ?: null.also { scope.launch { locationPermissionNeeded = true } }

    fun consumeLocationPermissionRequest() {
        locationPermissionNeeded = false
    }

    /** Plays the first station; [MusicStationsListener] moves on to the next one when a stream fails. */
    internal fun playMusicStations(stations: List<MusicStation>) {
        stopMusic()
        val first = stations.firstOrNull() ?: return
        musicPlaying = first
        musicLoading = true
        musicPlayer = ExoPlayer.Builder(context).build().apply {
            addListener(MusicStationsListener(stations, this@DortanexRuntime, this))
            setMediaItem(MediaItem.fromUri(first.streamUrl))
            prepare()
            play()
        }
    }

    fun stopMusic() {
        musicPlayer?.release()
        musicPlayer = null
        musicPlaying = null
        musicLoading = false
    }

    fun closeWebPage() {
        webPageUrl = null
    }

    /** The web page panel's command runner for page_web, or null when the panel is gone. */
    fun registerWebExecutor(executor: (suspend (WebCommand) -> String)?) {
        webExecutor = executor
    }

    /** What the web page panel did, in the system log. */
    fun webTrace(line: String) {
        Log.d(TAG, line)
    }

    /** The database of the application [applicationId] (sites, contacts), opened once. */
    @Synchronized
    fun applicationDatabaseFor(applicationId: String): ApplicationDatabase = databases.getOrPut(applicationId) {
        val file = File(context.filesDir, "database/$applicationId.sqlite").apply { parentFile?.mkdirs() }
        ApplicationDatabase.open(file.path)
    }

    // --- news sources and conversation history ---

    /** The news sources picked in the settings; the news tool reads them from the settings at each call. */
    var newsSources: List<Pair<String, String>> by mutableStateOf(settings.loadNewsSources())
        private set

    fun applyNewsSources(sources: List<Pair<String, String>>) {
        settings.saveNewsSources(sources)
        newsSources = settings.loadNewsSources()
    }

    private val conversationStore = ConversationStore(context)
    /** The saved conversations, the most recently updated first. */
    var conversations: List<StoredConversation> by mutableStateOf(conversationStore.load())
        private set
    /** The id the current conversation is saved under; a new one with each new conversation. */
    private var conversationId by mutableStateOf(UUID.randomUUID().toString())
    private var conversationChanged = false

    /** A turn is finished when the dialogue goes back to listening after its answer (or its interruption). */
    private fun saveFinishedTurn(previous: DialogueStatus, next: DialogueStatus) {
        if (next.state != DialogueState.LISTENING || next.transcript.isEmpty()) return
        if (previous.state != DialogueState.THINKING && previous.state != DialogueState.SPEAKING) return
        val turn = StoredTurn(next.transcript, next.response.trim())
        updateConversations(ConversationLibrary.withAppendedTurn(
            conversations, conversationId, activeProject?.name.orEmpty(), turn, turn.user, System.currentTimeMillis(),
        ))
        conversationChanged = true
    }

    /** The conversation that ends goes, as a whole, into its project's discussions folder. */
    private fun finishConversation() {
        val finished = conversations.firstOrNull { it.id == conversationId }
        if (conversationChanged && finished != null) storage?.saveDiscussion(finished.projectId, finished)
        conversationId = UUID.randomUUID().toString()
        conversationChanged = false
    }

    private fun updateConversations(updated: List<StoredConversation>) {
        conversationStore.save(updated)
        conversations = updated
    }

    /** Opens a saved conversation back into the dialogue: its turns are the history the next answer builds on. */
    fun openConversation(id: String) {
        val stored = conversations.firstOrNull { it.id == id } ?: return
        newConversation()
        conversationId = stored.id
        orchestrator.seedHistory(stored.turns.flatMap {
            listOf(ConversationMessage(MessageRole.USER, it.user), ConversationMessage(MessageRole.ASSISTANT, it.assistant))
        })
        conversation = stored.turns.flatMap { listOf(it.user, it.assistant) }
    }

    fun renameConversation(id: String, title: String) {
        updateConversations(ConversationLibrary.renamed(conversations, id, title))
    }

    fun deleteConversation(id: String) {
        updateConversations(ConversationLibrary.removed(conversations, id))
    }

    // --- contacts and calendar ---

    /** The contacts live in the application's database, beside its sites and mails. */
    private fun contactsDatabase(): ApplicationDatabase = applicationDatabaseFor("monapp")

    private fun newContactsTool(): ContactsTool =
        ContactsTool({ contactsDatabase() }, currentUserMessage = { status.transcript })

    /** The contacts screen's save: a new contact (no uid yet) is created, a known one updated. */
    suspend fun saveContact(draft: ContactRecord): ContactRecord = withContext(Dispatchers.IO) {
        val database = contactsDatabase()
        if (draft.uid.isBlank()) return@withContext database.create(draft)
        if (!database.update(draft)) error("Contact introuvable.")
        database.get(draft.uid) ?: draft
    }

    /** Every contact for a blank query, else those the query finds. */
    suspend fun searchContacts(query: String): List<ContactRecord> = withContext(Dispatchers.IO) {
        if (query.isBlank()) contactsDatabase().list() else contactsDatabase().search(query)
    }

    suspend fun deleteContact(uid: String) {
        withContext(Dispatchers.IO) { contactsDatabase().delete(uid) }
    }

    suspend fun rememberedContactTags(): List<String> = withContext(Dispatchers.IO) { contactsDatabase().rememberedContactTags() }

    /** Reads the picked .vcf file and adds its contacts, skipping those already there. */
    suspend fun importContactsVcf(uri: Uri): VCardImportSummary = withContext(Dispatchers.IO) {
        val text = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("Fichier illisible.")
        val parsed = VCardParser.parse(text)
        val result = contactsDatabase().importContacts(parsed.contacts)
        VCardImportSummary(result.imported, result.duplicates, parsed.skippedCards)
    }

    /** Set when the calendar tool needed the calendar permission; the screen then asks for it. */
    var calendarPermissionNeeded: Boolean by mutableStateOf(false)
    /** An event to open, prefilled, in the phone's calendar application (no writable calendar here). */
    var calendarIntentRequest: CalendarRequest? by mutableStateOf(null)
        private set

    fun consumeCalendarPermissionRequest() {
        calendarPermissionNeeded = false
    }

    fun consumeCalendarIntentRequest() {
        calendarIntentRequest = null
    }

    private fun newCalendarTool(): CalendarTool = CalendarTool(
        onAddEvent = ::addCalendarEvent,
        onListEvents = ::upcomingCalendarEvents,
        onListCalendars = { deviceCalendars().map { CalendarInfo(it.nom) } },
        onPermissionNeeded = { scope.launch { markCalendarPermissionNeeded() } },
    )

    private fun calendarGranted(vararg permissions: String): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** The phone's visible calendars the user can write in; none without the permission. */
    internal fun deviceCalendars(): List<Agenda> {
        if (!calendarGranted(Manifest.permission.READ_CALENDAR)) return emptyList()
        val calendars = CalendarContract.Calendars.CONTENT_URI
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val selection = "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?"
        val access = arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString())
        return runCatching {
            context.contentResolver.query(calendars, projection, selection, access, null)?.use { cursor ->
                buildList { while (cursor.moveToNext()) add(Agenda(cursor.getLong(0), cursor.getString(1).orEmpty())) }
            }
        }.getOrNull().orEmpty()
    }

    /** Writes the event in the named calendar, else the first one; with none, the calendar application opens it. */
    private fun addCalendarEvent(request: CalendarRequest): AgendaOutcome {
        if (!calendarGranted(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) {
            return AgendaOutcome.NEEDS_PERMISSION
        }
        val calendars = deviceCalendars()
        val target = if (request.agenda == null) calendars.firstOrNull()
        else calendars.firstOrNull { it.nom.equals(request.agenda, ignoreCase = true) } ?: return AgendaOutcome.CALENDAR_NOT_FOUND
        if (target == null) {
            scope.launch { calendarIntentRequest = request }
            return AgendaOutcome.OPENED_NATIVE
        }
        val events = CalendarContract.Events.CONTENT_URI
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, target.id)
            put(CalendarContract.Events.TITLE, request.titre)
            put(CalendarContract.Events.DTSTART, request.epochDebut * 1000L)
            put(CalendarContract.Events.DTEND, (request.epochDebut + request.dureeMinutes * 60L) * 1000L)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            request.lieu?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
        }
        val inserted = runCatching { context.contentResolver.insert(events, values) }.getOrNull()
        return if (inserted != null) AgendaOutcome.ADDED else AgendaOutcome.ERROR
    }

    /** The next two weeks' events of the phone's calendars; without the permission, asks for it. */
    private suspend fun upcomingCalendarEvents(): List<AgendaEntry> = withContext(Dispatchers.IO) {
        if (!calendarGranted(Manifest.permission.READ_CALENDAR)) {
            scope.launch { markCalendarPermissionNeeded() }
            return@withContext emptyList()
        }
        val now = System.currentTimeMillis()
        val instances = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, now)
            ContentUris.appendId(it, now + 14 * 24 * 3600 * 1000L)
        }.build()
        val projection = arrayOf(
            CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )
        val format = java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm")
        runCatching {
            context.contentResolver.query(instances, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val begin = Instant.ofEpochMilli(cursor.getLong(1)).atZone(ZoneId.systemDefault())
                        add(AgendaEntry(
                            cursor.getString(0).orEmpty(), begin.format(format),
                            cursor.getString(2)?.ifBlank { null }, cursor.getString(3)?.ifBlank { null },
                        ))
                    }
                }
            }
        }.getOrNull().orEmpty()
    }

    // --- the turn journal and the diagnostic ---

    fun diagnosticSettingsText(): String {
        val config = effectiveLlmConfig()
        return "provider=${config.type.name} model=${config.model} temperature=${config.temperature} " +
            "personality=${personality.id} language=$language"
    }

    fun applyRemoteDiagnostic(enabled: Boolean) {
        settings.saveRemoteDiagnostic(enabled)
        remoteDiagnosticEnabled = enabled
    }

    /** The remote diagnostic is the system log, where a connected computer reads it. */
    fun uploadDiagnostic(record: TurnRecord) {
        Log.i(RemoteDiagnosticLog.EVENT, RemoteDiagnosticLog.entry(record))
    }

    fun clearJournal() {
        turnRecords = journal.clear()
    }

    // --- notes and cloud files ---

    /** Whether the dialogue reads the active project's notes before answering. */
    var notesSearchEnabled: Boolean by mutableStateOf(preferences.getBoolean("notes_search", true))
        private set
    /** The settings' notes index test: its last report, and whether one is running. */
    var indexReport: String? by mutableStateOf(null)
        private set
    var indexRunning: Boolean by mutableStateOf(false)
        private set

    fun applyNotesSearch(enabled: Boolean) {
        preferences.edit().putBoolean("notes_search", enabled).apply()
        notesSearchEnabled = enabled
    }

    /** The application's notes index, or null when it can't be opened. */
    fun noteIndex(): NoteIndex? = NoteIndexHolder.get(context)

    /** The projects whose notes a question about [projectId] may read. */
    fun notesScope(projectId: String): Set<String> = setOf(projectId)

    /** Brings the index up to date with the notes of [projectId] in the working folder. */
    suspend fun syncNotes(projectId: String) {
        val store = storage ?: return
        val index = noteIndex() ?: return
        withContext(Dispatchers.IO) { NoteSync(store, index, projectId).run() }
    }

    fun runIndexDiagnostic(query: String) {
        indexRunning = true
        scope.launch {
            indexReport = withContext(Dispatchers.IO) { runIndexReport(query) }
            indexRunning = false
        }
    }

    /** The cloud files screen: the folder shown, its files, the open file's text. */
    var cloudPath: String by mutableStateOf("")
    var cloudFiles: List<CloudFile> by mutableStateOf(emptyList())
    var cloudFileContent: String? by mutableStateOf(null)
    var cloudError: String? by mutableStateOf(null)
    var cloudLoading: Boolean by mutableStateOf(false)

    /** Lists [path] of the settings' cloud application; [recheck] checks the account again first. */
    suspend fun loadCloudFiles(path: String, recheck: Boolean) {
        cloudLoading = true
        cloudError = null
        try {
            if (recheck) cloud.recheck()
            CloudListUpdate(this, cloud.listFiles(cloudApp, path), path).run()
        } catch (erreur: CloudFilesException) {
            CloudErrorUpdate(this, erreur).run()
        } catch (erreur: Exception) {
            CloudLoadErrorReport(this, erreur)()
        } finally {
            CloudLoadFinished(this)()
        }
    }

    fun openCloudFolder(path: String) {
        scope.launch { loadCloudFiles(path, false) }
    }

    fun openCloudFile(path: String) {
        cloudLoading = true
        cloudError = null
        scope.launch {
            try {
                CloudFileContentSet(this@DortanexRuntime, cloud.readFile(cloudApp, path))()
            } catch (erreur: CloudFilesException) {
                CloudFileOpenError(this@DortanexRuntime, erreur)()
            } catch (erreur: Exception) {
                CloudFileReadError(this@DortanexRuntime, erreur)()
            } finally {
                CloudOpenFinished(this@DortanexRuntime)()
            }
        }
    }

    fun cloudGoUp() {
        openCloudFolder(cloudPath.substringBeforeLast('/', ""))
    }

    fun closeCloudFile() {
        cloudFileContent = null
    }

    // --- e-mail ---

    /** The registry's e-mail tool, which the e-mails screen also goes through. */
    private lateinit var emailTool: EmailTool

    private fun newEmailTool(): EmailTool = EmailTool(
        { emailDatabase() }, { mailRepository }, ::mailCredential, { EmailAnswerProducer(this).invoke(it) },
        currentUserMessage = { status.transcript }, providerNotice = ::emailProviderNotice,
    ).also { emailTool = it }

    /** The mails live in the application's database, beside its sites and contacts. */
    private fun emailDatabase(): ApplicationDatabase = applicationDatabaseFor("monapp")

    /** The secrets of the first active account, as saved with it in the encrypted settings. */
    private fun mailCredential(): MailCredential {
        val account = emailDatabase().listEmailAccounts().firstOrNull { it.enabled } ?: return MailCredential()
        val (password, accessToken) = settings.loadMailSecret(account.uid)
        return MailCredential(password, accessToken)
    }

    suspend fun listEmailAccounts(): List<EmailAccountRecord> = withContext(Dispatchers.IO) { emailDatabase().listEmailAccounts() }

    suspend fun saveEmailAccount(account: EmailAccountRecord, password: String, accessToken: String) {
        withContext(Dispatchers.IO) { emailDatabase().saveEmailAccount(account) }
        settings.saveMailSecret(account.uid, password, accessToken)
    }

    suspend fun listEmailMessages(): List<EmailMessageRecord> = withContext(Dispatchers.IO) { emailDatabase().listEmailMessages() }

    suspend fun syncEmails(): String = emailTool.execute("""{"action":"sync"}""")

    suspend fun buildEmailReport(): String = emailTool.execute("""{"action":"report"}""")

    suspend fun latestEmailReport(): EmailReportRecord? = withContext(Dispatchers.IO) { emailDatabase().latestEmailReport() }

    /** Has the tool write a draft answering [messageUid] (or keep the one there), and returns it. */
    suspend fun emailDraftFor(messageUid: String): EmailDraftRecord? {
        emailTool.execute(buildJsonObject { put("action", "draft"); put("message_uid", messageUid) }.toString())
        return withContext(Dispatchers.IO) { emailDatabase().emailDraftFor(messageUid) }
    }

    suspend fun saveEmailDraft(draft: EmailDraftRecord) {
        withContext(Dispatchers.IO) { emailDatabase().saveEmailDraft(draft) }
    }

    /** The e-mails screen's send, once its dialog is confirmed. */
    suspend fun sendEmailDraft(messageUid: String): String = emailTool.sendConfirmed(messageUid)

    /** Sorting and drafting send the mails' text to the LLM provider when it is not on the device. */
    fun emailProviderNotice(): String {
        val type = effectiveLlmConfig().type
        return if (type == LlmProviderType.LOCAL) "" else "Le tri et les brouillons envoient le texte des mails au fournisseur ${type.name}."
    }

    // --- voice ---
    /** The voice of the best complete TTS bundle, loaded ahead of the first answer; null without one. */
    private var tts: SherpaTextToSpeech? = null
    /** The recogniser's state: loading, ready, or the files its bundle misses. */
    var sttState: SttState by mutableStateOf(SttState.Idle)
    /** True while the microphone feeds the dialogue. */
    var listening: Boolean by mutableStateOf(false)
        private set
    private var voicePipeline: DialogueVoicePipeline? = null

    init {
        loadTts()
    }

    /** Takes the best complete TTS bundle once there is one and preloads it. */
    fun loadTts() {
        if (tts != null) return
        tts = TtsModelStore.best(context)?.let(::SherpaTextToSpeech)?.also { scope.launch { preloadTts(it) } }
    }

    /** The mic button: starts listening (microphone, VAD, recogniser, then the dialogue) or stops it. */
    fun toggleListening() {
        val pipeline = voicePipeline
        if (pipeline?.isRunning == true) {
            pipeline.stop()
            listening = false
            return
        }
        loadTts()
        scope.launch {
            val started = pipeline ?: newVoicePipeline(this@DortanexRuntime)?.also { voicePipeline = it } ?: return@launch
            started.start(scope)
            listening = true
        }
    }

    // --- the model's remaining tools: cloud data and agenda, projet.md, skills ---

    private fun remainingTools(): List<LlmTool> = listOf(
        CloudDataTool(
            { settings.loadSearch().login }, CloudDataMcpCaller(cloud)::invoke, settings::loadCloudDataContext,
            settings::saveCloudDataContext, settings::clearCloudDataContext, { cloudApp }, { settings.loadSearch().login.isNotBlank() },
        ),
        AgendaCloudTool({ cloudApp }, AgendaMcpCaller(cloud)::invoke, { status.transcript }),
        ReadProjectSectionTool({ activeProject?.name.orEmpty() }, ::activeProjectMarkdown),
        UpdateProjectTool({ activeProject?.name.orEmpty() }, ::activeProjectMarkdown) { ProjectFiles(this).write("projet.md", it) },
    )

    private fun activeProjectMarkdown(): String = activeProject?.let { storage?.readProjectMarkdown(it.name) }.orEmpty()

    /** The skills the active project keeps. */
    private fun projectSkills(): SkillCatalog = SkillCatalog(skillCatalog.skills.filter { it.id !in projectSettings().disabledSkills })

    /** The active project's tools, less those it disables (and those of its disabled skills), with the skill loader. */
    private fun projectRegistry(tools: List<LlmTool>): LlmToolRegistry {
        val project = projectSettings()
        val forbidden = project.disabledTools + skillCatalog.skills.filter { it.id in project.disabledSkills }.flatMap { it.localTools + it.mcpTools }
        val allowed = tools.filter { it.spec.name !in forbidden }
        return LlmToolRegistry(allowed).also { registry ->
            registry.addBase(LoadSkillTool(
                projectSkills(), { SkillReader(this, it).read() }, allowed.associateBy { it.spec.name },
                { names -> mcpSkillTools(names - forbidden) }, registry,
            ))
        }
    }

    /** The cloud's MCP tools among [names], the settings' cloud application put in their arguments. */
    private suspend fun mcpSkillTools(names: Set<String>): List<LlmTool> = cloud.listMcpTools().filter { it.name in names }.map {
        McpLlmTool(it, { cloudApp }, McpSkillToolCaller(cloud)::invoke) { name, args -> searchPublicEventsDefaults(name, args) }
    }

    // --- settings backup ---

    /** The last backup's failure, shown over the settings until dismissed. */
    var backupError: String? by mutableStateOf(null)

    fun exportSettings(uri: Uri) = runBackup { writeSettingsExport(uri) }

    fun exportAll(uri: Uri) = runBackup { writeFullExport(uri) }

    /** Imports the picked export, then the runtime takes the new settings. */
    fun importSettings(uri: Uri) = runBackup {
        readSettingsImport(uri)
        withContext(Dispatchers.Main) { reloadSettings() }
    }

    private fun runBackup(job: suspend () -> Unit) {
        backupError = null
        scope.launch { runCatching { withContext(Dispatchers.IO) { job() } }.onFailure { backupError = it.message ?: it.toString() } }
    }

    private fun reloadSettings() {
        personality = settings.loadPersonality()
        language = settings.loadLanguage()
        remoteDiagnosticEnabled = settings.loadRemoteDiagnostic()
        musicGenres = settings.loadMusicGenres()
        cloudApp = settings.loadCloudApp()
        newsSources = settings.loadNewsSources()
        search = settings.loadSearch()
        weatherCity = settings.loadWeatherCity()
        llmConfig = settings.load()
        rebuildOrchestrator()
    }

    // --- main screen: kept answers and the notes panel ---

    /** The notes panel: the active project's notes matching [notesQuery], all of them when it is blank. */
    var notes: List<StoredNote> by mutableStateOf(emptyList())
        private set
    var notesQuery: String by mutableStateOf("")
        private set

    /** Brings the note index up to date with the working folder, then lists the notes matching [query]. */
    fun searchNotes(query: String) {
        notesQuery = query
        val project = activeProject?.name ?: return
        scope.launch {
            syncNotes(project)
            val index = noteIndex() ?: return@launch
            notes = withContext(Dispatchers.IO) {
                if (query.isBlank()) index.all().filter { it.projectId == project }.map { StoredNote(it.title, it.body) }
                else index.search(query, notesScope(project)).map { StoredNote(it.title, index.bodyOf(it.path).orEmpty()) }
            }
        }
    }

    // --- the project update, the cloud downloads and the project screen's parts ---

    /** The conversation in progress, as the conversation library keeps it (none before its first turn). */
    fun currentConversation(): StoredConversation? = conversations.firstOrNull { it.id == conversationId }

    /** Why the current conversation counts as long ([ConversationVolume]), or "" while it does not. */
    fun conversationVolumeReason(): String = currentConversation()?.let { ConversationVolume.reason(it) }.orEmpty()

    /** The provider rewrites projet.md from the current conversation; ends in [ProjectUpdateState.Done] with its answer or the error. */
    fun updateProjectFromConversation() {
        val store = storage ?: return
        val project = activeProject ?: return
        val conversation = currentConversation() ?: return
        projectUpdate = ProjectUpdateState.Running
        scope.launch {
            projectUpdate = try {
                val config = effectiveLlmConfig()
                val messages = ProjectPrompts.updateMessages(project.name, withContext(Dispatchers.IO) { store.readProjectMarkdown(project.name) }, conversation)
                val answer = StringBuilder()
                LlmProviderFactory.create(config, client, localEngine = localEngine)
                    .streamResponse(LlmRequest(config.model, messages, config.temperature)).collect(AnswerCollector(answer))
                val updated = answer.toString()
                projectAssets = withContext(Dispatchers.IO) { updateProjectAssets(store, project, updated, conversation) }
                projectMarkdown = updated
                applyProjectContext()
                ProjectUpdateState.Done(updated)
            } catch (erreur: Exception) {
                ProjectUpdateState.Done(erreur.message ?: erreur.toString())
            }
        }
    }

    /** A project file's URI for the screens that open it (an empty URI when it isn't there). */
    fun resolveUri(path: String): Uri = projectAssetUri(path) ?: Uri.EMPTY

    /** The cloud files screen's download of [path] into the active project; [onResult] says how it went. */
    fun downloadCloudFile(path: String, onResult: (String) -> Unit) {
        val store = storage ?: return
        val project = activeProject ?: return
        scope.launch {
            try {
                val content = cloud.readFile(cloudApp, path)
                // An image file of the cloud reads as the address it is fetched from.
                if (ProjectPaths.isImage(path)) return@launch telechargerImageCloud(content.trim(), store, onResult)
                val cible = "documents/${project.name}/${path.substringAfterLast('/')}"
                val ok = withContext(Dispatchers.IO) { ProjectFileWriter(store, cible, content).run() }
                ProjectDownloadCompletion(ok, this@DortanexRuntime, store, project, onResult, cible).run()
            } catch (erreur: CloudFilesException) {
                CloudDownloadFailure(onResult, erreur).run()
            } catch (erreur: Exception) {
                NetworkDownloadFailure(onResult, erreur).run()
            }
        }
    }

    // --- read aloud, the recognition check and the bundled models ---

    /** Bumped by each reading and each stop: a reading whose number is no longer this one ends. */
    @Volatile
    var readingGeneration: Int = 0
        private set
    /** True while a text is read aloud; the read-aloud buttons then offer to stop. */
    var reading: Boolean by mutableStateOf(false)

    /** Reads [text] aloud through the TTS; a reading already going ends. */
    fun speakText(text: String) {
        stopReading()
        loadTts()
        val engine = tts ?: return
        val generation = readingGeneration
        reading = true
        scope.launch { SpeakTextCoroutine(engine, text, generation, this@DortanexRuntime).run(this) }
    }

    fun stopReading() {
        readingGeneration++
        reading = false
        playback.stop()
    }

    /** The check's recogniser state (apart from the voice's), its last report, and whether a check runs. */
    var sttCheckState: SttState by mutableStateOf(SttState.Idle)
    var sttReport: SttCheckReport? by mutableStateOf(null)
    var sttChecking: Boolean by mutableStateOf(false)
    /** The bundled models' installation: null when none ran. */
    var installProgress: ModelInstallProgress? by mutableStateOf(null)
    internal var sttCheckJob: Job? = null

    /** The check's sample: a WAV file in the app's files with its reference text beside it. */
    val sttSample: SttSample
        get() = File(context.filesDir, "stt-check/sample.wav").let { wav ->
            SttSample(wav, File(wav.parentFile, "sample.txt").takeIf { it.isFile }?.readText()?.trim())
        }
    internal var sampleJob: Job? = null

    init {
        scope.launch { installBundledModels() }
    }

    private companion object {
        const val TAG = "DortanexRuntime"
        const val PREFERENCES = "dortanex"
        const val KEY_TREE_URI = "tree_uri"
    }
}
