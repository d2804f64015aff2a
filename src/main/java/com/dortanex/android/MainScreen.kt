/*
 * Draws the main screen and the panels around it. mainScreenContent lays out the bar, the project
 * line with its notes panel, the on-device model's warm-up banner, the scrolling conversation and
 * the input row. keepButton marks a question and answer pair as kept, comparing the pair's hash
 * with the starred list. notesPanel searches and opens the notes. toolPanels shows whatever the
 * tools have put on the runtime, including music, news, found images, nearby places and a web
 * page, each with a header from panelHeader. foundImage loads a thumbnail and offers to save the
 * image in the project.
 */
package com.dortanex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.android.ui.L
import com.dortanex.android.ui.MenuIcon
import com.dortanex.android.ui.SendIcon
import com.dortanex.android.ui.StopIcon
import com.dortanex.core.DialogueState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.MusicStation
import com.dortanex.core.MusicTool
import com.dortanex.core.Personality
import com.dortanex.core.WebImageResult
import com.dortanex.core.notes.StarredNote
import kotlinx.coroutines.launch

/**
 * The main screen: the bar (drawer, title, the local files [onOpen] opens, personality), the active
 * project ([subtitle]) beside the notes panel ([notesTitle]), the conversation [items] (question
 * then answer; an answer is kept with [onKeep], [starred] holding the kept ones' hashes) with the
 * turn in progress ([status]) and the text field, whose button stops the answer ([onCancel]) while
 * one runs, under the on-device model's warm-up banner ([engineState]). While the conversation is
 * empty, the radio's genres and the speech-recognition check ([sttCheckPanel]: [sttStatus] is its
 * status line, [installPath] the bundled model being installed). Parameters follow
 * [MainScreenContentCall]; those of panels not shown yet are taken and left unused.
 */
@Suppress("UNUSED_PARAMETER")
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun mainScreenContent(
    drawerState: DrawerState, status: DialogueStatus, items: List<String>, title: String, personality: Personality,
    report: SttCheckReport?, enabled: Boolean, sample: SttSample, onPlay: () -> Unit, onStop: () -> Unit,
    onSave: () -> Unit, onTranscribe: (SttModelDownloadOption) -> Unit, onCancel: () -> Unit, onRetry: () -> Unit,
    onDelete: (SttModelDownloadOption) -> Unit, models: List<SttModelDownloadOption>, sttStatus: String,
    installPath: String, isLoading: Boolean, onKeep: (String, String?) -> Unit, onSearch: (String) -> Unit,
    onRefresh: () -> Unit, notes: List<StoredNote>, notesTitle: String, onOpen: () -> Unit, station: MusicStation?,
    playing: Boolean, onPlayStation: () -> Unit, stations: List<MusicStation>, stationName: String,
    onStationClick: () -> Unit, subtitle: String, onTextChange: (String) -> Unit, onTextSubmit: (String) -> Unit,
    selectedGenres: Set<String>, onSelect: (String, Boolean) -> Unit, notesSearchEnabled: Boolean, onNotesSearchEnabled: (Boolean) -> Unit,
    onConfirm: () -> Unit, onReset: () -> Unit, onLanguage: (String) -> Unit, onTheme: (String) -> Unit,
    starred: List<String>, engineState: LocalEngineState, downloadState: ModelDownloadState,
) {
    // Text, the notes panel's open flag and the scope that opens the drawer all live only in this
    // composition.
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var notesOpen by remember { mutableStateOf(false) }
    // A turn counts as running while the dialogue is thinking or speaking. This flag picks the
    // stop or send button and hides the live keep button.
    val running = status.state == DialogueState.THINKING || status.state == DialogueState.SPEAKING
    // Does nothing when the field is blank or the screen is disabled. Otherwise it sends the
    // trimmed text and clears the field, so "  hi " is sent as "hi". The main activity passes
    // enabled as true.
    val submit = {
        if (text.isNotBlank() && enabled) {
            onTextSubmit(text.trim())
            text = ""
        }
    }
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { scope.launch { OpenDrawerAction(drawerState).invoke(this) } },
                modifier = Modifier.semantics { contentDescription = L.s.menu },
            ) { MenuIcon() }
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpen) { with(LocalFilesContent(MaterialTheme.typography.labelLarge)) { invoke() } }
            Text(personality.firstName, style = MaterialTheme.typography.labelLarge)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // The toggle refreshes the notes only when it opens the panel, not when it closes it.
            TextButton(onClick = { notesOpen = !notesOpen; if (notesOpen) onRefresh() }) { Text(notesTitle) }
        }
        if (notesOpen) notesPanel(notes, notesTitle, notesSearchEnabled, onNotesSearchEnabled, onSearch, onRefresh)
        // Loading and Warming each get a banner, and a first warm-up uses its own wording. Every
        // other engine state shows no banner.
        val warming = when (engineState) {
            LocalEngineState.Loading -> L.s.localLoading
            is LocalEngineState.Warming -> if (engineState.firstTime) L.s.localWarmingFirst else L.s.localWarming
            else -> null
        }
        if (warming != null) Text(warming + " " + L.s.localQueuedHint, style = MaterialTheme.typography.bodySmall)
        // The latest line stays in view as the conversation grows and the answer streams in.
        val listState = rememberLazyListState()
        // Restarts whenever a line is added, the transcript changes or the streamed response
        // grows. It jumps to the last laid-out item and skips the jump while the list has none.
        LaunchedEffect(items.size, status.transcript, status.response.length) {
            if (listState.layoutInfo.totalItemsCount > 0) listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The hint, the genre chips and the STT check panel appear only while there is no line
            // and no response yet.
            if (items.isEmpty() && status.response.isEmpty()) {
                item { Text(L.s.micHint) }
                // The radio's genres ([selectedGenres] checked), offered while the conversation is empty.
                item {
                    Text(L.s.musics, style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MusicTool.GENRES.forEach { genre ->
                            FilterChip(selected = genre in selectedGenres, onClick = { onSelect(genre, genre !in selectedGenres) }, label = { Text(genre) })
                        }
                    }
                }
                item {
                    sttCheckPanel(
                        report, sample, onPlay, onStop, onSave, onTranscribe, onRetry, onDelete, models, sttStatus, installPath, isLoading,
                    )
                }
            }
            // Lines alternate between question and answer, so odd indexes are answers. With the
            // lines q0, a0, q1, only index 1 gets a keep button, which is given q0 as its
            // question.
            itemsIndexed(items) { i, line ->
                Column {
                    Text(line)
                    // An empty answer gets no keep button.
                    if (i % 2 == 1 && line.isNotEmpty()) keepButton(items[i - 1], line, starred, onKeep)
                }
            }
            // The turn in progress: its transcript, then the streaming response. The response gets
            // a keep button only after the turn ends and only when a transcript exists to pair
            // with it.
            if (status.transcript.isNotEmpty()) item { Text(status.transcript, style = MaterialTheme.typography.labelLarge) }
            if (status.response.isNotEmpty()) item {
                Column {
                    Text(status.response)
                    if (!running && status.transcript.isNotEmpty()) keepButton(status.transcript, status.response, starred, onKeep)
                }
            }
            // An error from the turn, in the theme's error colour, as the list's last item.
            status.errorMessage?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; onTextChange(it) },
                placeholder = { Text(L.s.askHint) },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
            )
            // Stop while a turn runs, send otherwise. The keyboard's send action always calls
            // submit.
            if (running) IconButton(onClick = onCancel) { StopIcon() } else IconButton(onClick = submit) { SendIcon() }
        }
    }
}

/** An answer's keep button, Retenu once its note is among the project's kept ones ([starred]). */
@Composable
private fun keepButton(question: String, answer: String, starred: List<String>, onKeep: (String, String?) -> Unit) {
    // The hash covers both question and answer, so the same answer to a different question does
    // not count as kept. Once kept, the button is disabled.
    val kept = StarredNote.hash(question, answer) in starred
    TextButton(onClick = { onKeep(question, answer) }, enabled = !kept) { Text(if (kept) L.s.kept else L.s.keep) }
}

/**
 * The notes panel: whether the dialogue reads the notes ([searchEnabled]), the search of the
 * working folder's [notes] by text, their refresh, and a tapped note opened below its title.
 */
@Composable
private fun notesPanel(
    notes: List<StoredNote>, notesTitle: String, searchEnabled: Boolean, onSearchEnabled: (Boolean) -> Unit,
    onSearch: (String) -> Unit, onRefresh: () -> Unit,
) {
    // query and the opened note exist only while the panel is open. Closing the panel loses both.
    var query by remember { mutableStateOf("") }
    var opened by remember { mutableStateOf<StoredNote?>(null) }
    // Capped at 240 dp and scrollable, so a long list of notes or an open note does not push the
    // conversation off screen.
    Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
        // The whole row toggles. The switch has no handler of its own, so it only reflects the
        // current value.
        Row(Modifier.toggleable(searchEnabled, onValueChange = onSearchEnabled), verticalAlignment = Alignment.CenterVertically) {
            Switch(searchEnabled, null)
            Text(if (L.language == "en") "Read the notes before answering" else "Lire les notes avant de répondre", Modifier.padding(start = 8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The search runs only from the keyboard's search action. The refresh button reloads
            // the notes without using the query.
            OutlinedTextField(
                query, { query = it }, Modifier.weight(1f), label = { Text(notesTitle) }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
            )
            TextButton(onClick = onRefresh) { Text(L.s.refresh) }
        }
        notes.forEach { note ->
            Text(note.title, style = MaterialTheme.typography.labelLarge, modifier = Modifier.clickable { opened = note.takeIf { it != opened } })
            if (note == opened) Text(note.text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The panels the web and place tools fill, each with its stop or close control: the playing
 * station, the news, the found images (each can be saved in the project), the nearby places (a
 * tap opens the navigation app) and the web page that page_web drives.
 */
@Composable
internal fun toolPanels(runtime: DortanexRuntime) {
    // Each panel appears only while its runtime field is non-null or non-empty. The close or stop
    // action clears that field on the runtime.
    val small = MaterialTheme.typography.bodySmall
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        runtime.musicPlaying?.let { station ->
            panelHeader(L.s.musicFmt.format(station.name) + if (runtime.musicLoading) " …" else "", L.s.stopMusic, StopMusicRef(runtime))
        }
        if (runtime.newsArticles.isNotEmpty()) {
            // A blank query becomes null, so the generic title is used. Otherwise the query is set
            // in the formatted title.
            panelHeader(runtime.newsQuery.ifBlank { null }?.let { L.s.newsFmt.format(it) } ?: L.s.news, L.s.close, ClearNewsRef(runtime))
            Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
                runtime.newsArticles.forEach { Text("${it.titre} — ${it.source}", style = small) }
            }
        }
        if (runtime.searchImages.isNotEmpty()) {
            panelHeader(runtime.searchImagesQuery.ifBlank { null }?.let { L.s.imagesFmt.format(it) } ?: L.s.imagesFound, L.s.close, ClearSearchImagesRef(runtime))
            Text(L.s.imagesTapHint, style = small)
            // Remembered inside this branch, so the enlarged image is forgotten once the images
            // panel leaves the screen.
            var large by remember { mutableStateOf<WebImageResult?>(null) }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                runtime.searchImages.forEach { image -> foundImage(runtime, image) { large = image } }
            }
            large?.let { image ->
                val bitmap by produceState<ImageBitmap?>(null, image) { value = FetchImageBitmapRef(runtime).invoke(image.originale ?: image.vignette) }
                AlertDialog(
                    onDismissRequest = { large = null },
                    confirmButton = { TextButton(onClick = { large = null }) { Text(L.s.close) } },
                    title = { Text(image.titre.ifBlank { L.s.foundImage }) },
                    text = { bitmap?.let { Image(it, image.titre, Modifier.fillMaxWidth()) } },
                )
            }
            (if (runtime.imageSaving) L.s.saving else runtime.imageSaveMessage)?.let { Text(it, style = small) }
        }
        if (runtime.nearbyPlaces.isNotEmpty()) {
            panelHeader(L.s.nearbyFmt.format(runtime.nearbyQuery), L.s.close, ClearNearbyRef(runtime))
            val uriHandler = LocalUriHandler.current
            // Each place shows its distance with one decimal, so 1.26 km reads as 1.3 km. A tap
            // opens the place's geo uri, and a failure to open it is dropped without any message.
            runtime.nearbyPlaces.forEach { place ->
                Text(
                    "${place.nom} — ${"%.1f".format(place.distanceKm)} km, ${place.adresse}", style = small,
                    modifier = Modifier.clickable { runCatching { uriHandler.openUri(place.getGeoUri()) } },
                )
            }
        }
        runtime.webPageUrl?.let { url ->
            panelHeader(url, L.s.close, CloseWebPageRef(runtime))
            // The same button starts or stops reading the page aloud. Reading runs in the
            // runtime's scope, not this composition's.
            TextButton(onClick = { if (runtime.reading) runtime.stopReading() else runtime.scope.launch { runtime.readWebPage(url) } }) {
                Text(if (runtime.reading) L.s.stopRead else L.s.readThisPage)
            }
            // Gives the page panel the runtime's executor registration and trace references, at a
            // fixed 220 dp height.
            webPagePanel(url, RegisterWebExecutorRef(runtime), WebTraceRef(runtime), Modifier.fillMaxWidth().height(220.dp))
        }
    }
}

/**
 * A panel's title, filling the row, with its one action button at the end.
 */
@Composable
private fun panelHeader(title: String, action: String, onAction: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
        TextButton(onClick = onAction) { Text(action) }
    }
}

/** A found image's thumbnail, which a tap shows large ([onShow]), and the button that saves it in the active project. */
@Composable
private fun foundImage(runtime: DortanexRuntime, image: WebImageResult, onShow: () -> Unit) {
    // Keyed on the thumbnail URL, so the image reloads only when that URL changes. While the
    // bitmap is null, because it is still loading or the fetch returned nothing, the title, or a
    // generic label when the title is blank, stands in at the same size and remains tappable.
    val bitmap by produceState<ImageBitmap?>(null, image.vignette) { value = FetchImageBitmapRef(runtime).invoke(image.vignette) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        bitmap?.let { Image(it, image.titre, Modifier.size(96.dp).clickable(onClick = onShow)) }
            ?: Text(image.titre.ifBlank { L.s.foundImage }, Modifier.size(96.dp).clickable(onClick = onShow), style = MaterialTheme.typography.bodySmall)
        // The runtime has one saving flag, so every save button is disabled while any image is
        // being saved.
        TextButton(onClick = { SaveSearchedImageRef(runtime).invoke(image) }, enabled = !runtime.imageSaving) { Text(L.s.saveToProject) }
    }
}
