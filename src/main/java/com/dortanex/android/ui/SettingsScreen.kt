/*
 * Builds the settings screen in Compose, holding every editable value in local state seeded from
 * the saved values passed in, so typing changes nothing outside until a button hands the current
 * values to a callback. Save sends the LLM config, search account and weather city together, while
 * language and music-genre changes go out at once through their own callbacks. The probe,
 * account-check and index-test buttons send the unsaved values currently in the form, and the
 * screen shows whatever state the caller feeds back. When the LOCAL provider is chosen, the URL
 * and model fields give way to LocalAiSection, which draws the model list and download or engine
 * status from LocalAiUi. LocalPreparation then counts the seconds and keeps the screen on while
 * the engine prepares, and ModelDropdown pairs a free-text model field with a menu of suggestions.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.layout.FlowRow

import com.dortanex.android.ProbeState
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalModels
import com.dortanex.core.SearchSettings
import com.dortanex.core.label

/**
 * Bytes per mebibyte (1,048,576), used with integer division, so sizes are shown truncated:
 * 1,572,864 bytes displays as 1.
 */
private const val MEGABYTE = 1024L * 1024L

// Settings screen: provider selection with URL, model and key, language
// picker and the feature sections. The probe result is shown and can be
// dismissed.
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun SettingsScreen(
    saved: LlmRuntimeConfig,
    savedSearch: SearchSettings,
    probeState: ProbeState,
    accountCheckMessage: String?,
    accountChecking: Boolean,
    savedLanguage: String,
    onLanguageChange: (String) -> Unit,
    newsSourceCount: Int,
    weatherCity: String,
    musicGenres: List<String>,
    onMusicGenresChange: (List<String>) -> Unit,
    cloudApp: String,
    onCloudAppChange: (String) -> Unit,
    onOpenNewsSources: () -> Unit,
    onOpenEmails: () -> Unit,
    onSave: (LlmRuntimeConfig, SearchSettings, String) -> Unit,
    onProbe: (LlmRuntimeConfig) -> Unit,
    onCheckAccount: (SearchSettings) -> Unit,
    onDismissProbe: () -> Unit,
    /** Local-AI section state (model picker, download, engine status). */
    local: LocalAiUi,
    onExportSettings: () -> Unit,
    onExportAll: () -> Unit,
    onImportSettings: () -> Unit,
    indexReport: String?,
    indexRunning: Boolean,
    onRunIndexTest: (String) -> Unit,
    onOpenDiagnostic: () -> Unit,
    onBack: () -> Unit,
) {
    // Every label below is read from this s value, and the French or English inline texts are
    // chosen by comparing L.language to "en".
    val s = L.s
    // Fields reseed whenever the saved config changes.
    var type by remember(saved) { mutableStateOf(saved.type) }
    var baseUrl by remember(saved) { mutableStateOf(saved.baseUrl) }
    var model by remember(saved) { mutableStateOf(saved.model) }
    // A null saved key becomes an empty string so the text field always has a value; currentConfig
    // turns a blank field back into null, so null round-trips to null and a field of spaces is
    // also sent as null.
    var apiKey by remember(saved) { mutableStateOf(saved.apiKey ?: "") }
    // Typed city text stays local until Save; it is reset only when the caller passes a different
    // weatherCity.
    var city by remember(weatherCity) { mutableStateOf(weatherCity) }
    // Held locally like the city and sent through onCloudAppChange only when Save is pressed.
    var application by remember(cloudApp) { mutableStateOf(cloudApp) }
    // These two have no key, so they survive recomposition and a new saved config; confirmImport
    // only controls whether the import dialog is open.
    var indexQuery by remember { mutableStateOf("") }
    var confirmImport by remember { mutableStateOf(false) }
    // Same seeding as the LLM fields, from the saved search settings.
    var searchEndpoint by remember(savedSearch) { mutableStateOf(savedSearch.endpoint) }
    var searchLogin by remember(savedSearch) { mutableStateOf(savedSearch.login) }
    var searchPassword by remember(savedSearch) { mutableStateOf(savedSearch.password) }

    // Built at call time from the three fields, so each button that uses it sends what is typed
    // now, not what was last saved.
    fun currentSearchSettings(): SearchSettings =
        SearchSettings(searchEndpoint, searchLogin, searchPassword)

    // Temperature is copied from the saved config because no field edits it, so Save and Probe
    // keep the stored value.
    fun currentConfig() = LlmRuntimeConfig(
        type = type,
        baseUrl = baseUrl,
        model = model,
        temperature = saved.temperature,
        apiKey = apiKey.ifBlank { null },
    )
    // Recomputed on every recomposition from the current fields; a non-null result disables both
    // Save and Probe and is shown as an error text.
    val validationError = currentConfig().validationError()

    Surface(modifier = Modifier.fillMaxSize()) {
        // safeDrawingPadding comes before verticalScroll so the insets stay fixed around the
        // scroll area, while the 24dp padding after it scrolls with the content.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = s.settings,
                    style = MaterialTheme.typography.headlineSmall,
                )
                IconButton(onClick = onBack) { Text(s.back) }
            }

            Text(text = s.llmProvider, style = MaterialTheme.typography.titleMedium)
            // One row per provider type. Choosing a row replaces baseUrl and model with that
            // type's defaults, throwing away typed values, while the API key is kept.
            for (provider in LlmProviderType.entries) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = provider == type,
                            onClick = {
                                type = provider
                                baseUrl = LlmRuntimeConfig.defaultBaseUrl(provider)
                                model = LlmRuntimeConfig.defaultModel(provider)
                            },
                        )
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // onClick is null so the whole row's selectable handles the tap and the row
                    // gives a single click target.
                    RadioButton(selected = provider == type, onClick = null)
                    Text(text = provider.label, style = MaterialTheme.typography.bodyLarge)
                }
            }

            HorizontalDivider()

            // Local mode swaps the network endpoint fields out: no URL, no
            // key, no model suggestions — a model chosen from the supported
            // list, managed (download/delete) in place.
            if (type == LlmProviderType.LOCAL) {
                // The chosen local model writes its id into the same model state, so currentConfig
                // sends it as the model; baseUrl keeps the default set when LOCAL was picked.
                LocalAiSection(selectedId = model, onSelect = { model = it.id }, ui = local)
            } else {
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                label = { Text(s.baseUrl) },
                supportingText = { Text(baseUrlHint(type)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // The suggestion list and hint both depend on the current type, so they change as soon
            // as another provider is picked.
            ModelDropdown(
                value = model,
                onModelChange = { model = it },
                suggestions = LlmRuntimeConfig.suggestedModels(type),
                hint = modelHint(type),
            )
            }

            Text(text = s.language, style = MaterialTheme.typography.titleMedium)
            // Selection follows savedLanguage, not local state, so a tap takes effect through
            // onLanguageChange straight away and is not part of Save.
            for ((code, name) in listOf("fr" to s.french, "en" to s.english)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = code == savedLanguage,
                            onClick = { onLanguageChange(code) },
                        )
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RadioButton(selected = code == savedLanguage, onClick = null)
                    Text(text = name, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // The key field is hidden for the OLLAMA and LOCAL types, but apiKey stays in state
            // and currentConfig still includes it whenever it is not blank.
            if (type != LlmProviderType.OLLAMA && type != LlmProviderType.LOCAL) {
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = { Text(s.apiKey) },
                    supportingText = { Text(s.apiKeyHint) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            if (validationError != null) {
                Text(
                    text = if (L.language == "en") {
                        // In English mode only this one French prefix is swapped for its English
                        // wording; any other validation text is shown as returned.
                        validationError.replace("Une clé API est requise pour", "An API key is required for")
                    } else {
                        validationError
                    },
                    color = MaterialTheme.colorScheme.error,
                )
            }

            HorizontalDivider()

            // Web search account, saved along with the LLM config; the check
            // button below only tests it.
            Text(text = s.webSearch, style = MaterialTheme.typography.titleMedium)
            Text(
                text = s.cloudPremiumHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Endpoint, login and password feed currentSearchSettings, which serves both Save and
            // the account check below.
            OutlinedTextField(
                value = searchEndpoint,
                onValueChange = { searchEndpoint = it },
                label = { Text(s.searchEndpoint) },
                supportingText = { Text(s.searchEndpointHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = searchLogin,
                onValueChange = { searchLogin = it },
                label = { Text(s.searchLogin) },
                supportingText = { Text(s.searchLoginHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = searchPassword,
                onValueChange = { searchPassword = it },
                label = { Text(s.searchPassword) },
                supportingText = { Text(s.searchPasswordHint) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // Save calls onCloudAppChange first, then onSave with the config, the search settings
            // and the city, in that order. It is disabled while validationError is non-null.
            Button(
                onClick = {
                    onCloudAppChange(application)
                    onSave(currentConfig(), currentSearchSettings(), city)
                },
                enabled = validationError == null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(s.save) }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tests the typed account without saving it. The button is disabled and relabelled
                // while accountChecking is true, so a second check cannot start until the caller
                // clears it.
                OutlinedButton(
                    onClick = { onCheckAccount(currentSearchSettings()) },
                    enabled = !accountChecking,
                    modifier = Modifier.weight(1f),
                ) { Text(if (accountChecking) s.checking else s.accountCheck) }
                // Probes the unsaved config and stays disabled while it is invalid or while a
                // probe is Running, which prevents overlapping probes.
                OutlinedButton(
                    onClick = { onProbe(currentConfig()) },
                    enabled = validationError == null && probeState !is ProbeState.Running,
                    modifier = Modifier.weight(1f),
                ) { Text(s.probe) }
            }

            // Edits the same application value that Save passes to onCloudAppChange.
            OutlinedTextField(
                value = application,
                onValueChange = { application = it },
                label = { Text(s.searchCloudApp) },
                supportingText = { Text(s.searchCloudAppHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // Email accounts are managed on their own screen.
            Text(
                text = if (L.language == "en") "Email accounts" else "Comptes e-mail",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = if (L.language == "en") {
                    "Add an address, its IMAP/SMTP servers and its app password or OAuth token. Secrets stay encrypted on the device, never in the database."
                } else {
                    "Ajoutez une adresse, ses serveurs IMAP/SMTP et son mot de passe d'application ou jeton OAuth. Les secrets restent chiffrés sur l'appareil, jamais dans la base."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only navigates; this screen holds no email state.
            OutlinedButton(onClick = onOpenEmails, modifier = Modifier.fillMaxWidth()) {
                Text(s.manageEmails)
            }

            // News sources, managed on their own screen.
            Text(text = s.newsSources, style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = onOpenNewsSources, modifier = Modifier.fillMaxWidth()) {
                // The count comes from the caller and is only shown here.
                Text("${s.manageNewsSources} ($newsSourceCount)")
            }

            // The city is sent as the third argument of onSave.
            OutlinedTextField(
                value = city,
                onValueChange = { city = it },
                label = { Text(s.weatherCity) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Text(text = s.musics, style = MaterialTheme.typography.titleMedium)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each genre appears as a selected chip, and tapping it sends the list without
                // that entry. The minus operator removes only the first match, so ["jazz","rock"]
                // becomes ["jazz"] after tapping rock, and ["a","a"] becomes ["a"].
                for (genre in musicGenres) {
                    FilterChip(
                        selected = true,
                        onClick = { onMusicGenresChange(musicGenres - genre) },
                        label = { Text(genre) },
                    )
                }
            }

            // Backup: settings only (.json) or everything (.zip), and import.
            // The files are not encrypted; import asks for confirmation first.
            val en = L.language == "en"
            Text(
                text = if (en) "Backup" else "Sauvegarde",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = if (en) {
                    "Settings only (.json): provider, API keys, passwords, sources… Everything (.zip): settings, conversation history, tests and app files (models excluded: they reinstall). To restore after reinstalling or on another phone. Files are NOT encrypted: delete them after use."
                } else {
                    "Réglages seuls (.json) : fournisseur, clés API, mots de passe, sources… Tout (.zip) : réglages, historique des conversations, tests et fichiers de l'application (sans les modèles, qui se réinstallent). Pour tout retrouver après une réinstallation ou sur un autre téléphone. Les fichiers ne sont PAS chiffrés : supprimez-les après usage."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both exports are just callbacks; the format and destination are up to the
                // caller.
                OutlinedButton(onClick = onExportSettings, modifier = Modifier.weight(1f)) {
                    Text(s.exportSettings)
                }
                OutlinedButton(onClick = onExportAll, modifier = Modifier.weight(1f)) {
                    Text(s.exportAll)
                }
            }
            // Import does not start here; it only opens the confirmation dialog below.
            OutlinedButton(
                onClick = { confirmImport = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(s.importSettings) }
            // onImportSettings runs only from the confirm button, after the dialog is closed;
            // dismissing the dialog or pressing Cancel just closes it.
            if (confirmImport) {
                AlertDialog(
                    onDismissRequest = { confirmImport = false },
                    title = { Text(s.importSettings) },
                    text = { Text(s.importSettingsHint) },
                    confirmButton = {
                        OutlinedButton(onClick = {
                            confirmImport = false
                            onImportSettings()
                        }) { Text(s.importSettings) }
                    },
                    dismissButton = {
                        OutlinedButton(onClick = { confirmImport = false }) { Text(s.cancel) }
                    },
                )
            }

            // Opens the diagnostic screen.
            OutlinedButton(onClick = onOpenDiagnostic, modifier = Modifier.fillMaxWidth()) {
                // Navigation only; no diagnostic state lives on this screen.
                Text(s.openDiagnostic)
            }

            // Notes search index diagnostic (FTS5).
            Text(
                text = if (en) "Notes search index (diagnostic)"
                else "Index de recherche des notes (diagnostic)",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                text = if (en) {
                    "Checks the embedded SQLite (FTS5), indexes your project notes and measures the time taken. The report is also saved as index-report.txt in the app's files folder."
                } else {
                    "Vérifie le SQLite embarqué (FTS5), indexe les notes de vos projets et mesure les durées. Le rapport est aussi enregistré dans index-report.txt, dans le dossier de fichiers de l'application."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The query is kept locally and sent only when the test button is pressed.
            OutlinedTextField(
                value = indexQuery,
                onValueChange = { indexQuery = it },
                label = { Text(s.notesSearchQuery) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Sends the current query, which may be empty, and stays disabled while indexRunning
            // is true.
            Button(
                onClick = { onRunIndexTest(indexQuery) },
                enabled = !indexRunning,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(s.testIndex) }
            // Wrapped in SelectionContainer so the report text can be selected and copied; nothing
            // is shown while the report is null.
            indexReport?.let { report ->
                SelectionContainer {
                    Text(text = report, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Cloud account result, shown next to the connection results.
            accountCheckMessage?.let { message ->
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Idle shows nothing, Running shows a spinner, and Success and Failure each offer a
            // dismiss button that calls onDismissProbe so the caller can reset the state.
            when (val state = probeState) {
                ProbeState.Idle -> Unit
                ProbeState.Running -> CircularProgressIndicator()
                is ProbeState.Success -> Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = s.connectionOk,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Milliseconds are divided by 1000.0 to get fractional seconds, so 2345 ms is
                    // passed to durationFmt as 2.345.
                    Text(text = s.durationFmt.format(state.elapsedMillis / 1000.0))
                    // A blank answer is replaced by a placeholder so the line never ends on
                    // nothing.
                    val answer = state.answer.ifBlank { if (L.language == "en") "(empty)" else "(vide)" }
                    Text(text = if (L.language == "en") "Answer received: %s".format(answer) else "Réponse reçue : %s".format(answer))
                    OutlinedButton(onClick = onDismissProbe) { Text(s.dismiss) }
                }
                is ProbeState.Failure -> Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = if (L.language == "en") "Failed: %s".format(state.message) else "Échec : %s".format(state.message),
                        color = MaterialTheme.colorScheme.error,
                    )
                    OutlinedButton(onClick = onDismissProbe) { Text(s.dismiss) }
                }
            }
        }
    }
}

/**
 * Exhaustive over the provider types; LOCAL gets an empty hint because the URL field is not shown
 * in local mode.
 */
private fun baseUrlHint(type: LlmProviderType): String = when (type) {
    LlmProviderType.OLLAMA -> if (L.language == "en") "http://10.0.2.2:11434 on emulator, http://<ip>:11434 on LAN" else "http://10.0.2.2:11434 sur l'émulateur, http://<ip>:11434 sur le LAN"
    LlmProviderType.OPENROUTER, LlmProviderType.NVIDIA -> if (L.language == "en") "Must end with /v1 — HTTPS required" else "Termine par /v1 — HTTPS obligatoire"
    LlmProviderType.LOCAL -> ""
}

/**
 * Same pattern as baseUrlHint: one example per network provider, and empty for LOCAL because
 * ModelDropdown is not shown then.
 */
private fun modelHint(type: LlmProviderType): String = when (type) {
    LlmProviderType.OLLAMA -> if (L.language == "en") "Ollama tag, e.g. qwen2.5:3b-instruct" else "Tag Ollama, par exemple qwen2.5:3b-instruct"
    LlmProviderType.OPENROUTER -> if (L.language == "en") "OpenRouter id, e.g. nvidia/nemotron-3.5-lightning:free" else "Identifiant OpenRouter, par exemple nvidia/nemotron-3.5-lightning:free"
    LlmProviderType.NVIDIA -> if (L.language == "en") "NVIDIA id, e.g. meta/llama-3.3-70b-instruct" else "Identifiant NVIDIA, par exemple meta/llama-3.3-70b-instruct"
    LlmProviderType.LOCAL -> ""
}

// The local-AI section: model picker over LocalModels.ALL, then status —
// download progress, engine state, performance stats, delete.
@Composable
private fun LocalAiSection(
    selectedId: String,
    onSelect: (LocalModel) -> Unit,
    ui: LocalAiUi,
) {
    val s = L.s
    // The selected model is looked up from the id held in the parent's model state, and rows
    // compare against it by equality.
    val selected = LocalModels.byId(selectedId)
    // [revision] is read so the rows recompose when install state changes.
    ui.revision
    // This hint is shown even on unsupported devices, before the early return.
    Text(text = s.localHint, style = MaterialTheme.typography.bodyMedium)
    // On an unsupported device the section ends here: no model list, no status and no download
    // button.
    if (!ui.supported) {
        Text(text = s.localUnsupported, color = MaterialTheme.colorScheme.error)
        return
    }
    Text(text = s.localModel, style = MaterialTheme.typography.titleSmall)
    // One row per model in LocalModels.ALL; a tap only reports the model to onSelect, and the
    // parent updates selectedId.
    for (model in LocalModels.ALL) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = model == selected, onClick = {
                    onSelect(model)
                })
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RadioButton(selected = model == selected, onClick = null)
            Column(verticalArrangement = Arrangement.Top) {
                Text(text = model.label, style = MaterialTheme.typography.bodyLarge)
                // An installed model gets a suffix after its description, so the install state is
                // visible without selecting it.
                val status = if (ui.isInstalled(model)) " • " + s.localInstalled else ""
                Text(
                    text = model.description + status,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // Download / installed / engine state for the selected model.
    val download = ui.download
    // The branches are checked in order: downloading, verifying, installed, not installed. A
    // download or failure belonging to another model is ignored here, so this area falls through
    // to that model's installed or download view. For example, 42 percent of a 700 MiB file shows
    // 42, the bytes done in MiB, and 700.
    if (download is ModelDownloadState.Downloading && download.modelId == selected.id) {
        Text(
            text = s.localDownloadingFmt.format(
                download.percent,
                download.bytes / MEGABYTE,
                download.total / MEGABYTE,
            ),
        )
        // The percent is scaled to 0..1 for the indicator, so 42 becomes 0.42.
        LinearProgressIndicator(
            progress = { download.percent / 100f },
            modifier = Modifier.fillMaxWidth(),
        )
        // Cancel is offered only while bytes are being transferred, not during verification.
        OutlinedButton(onClick = ui.onCancel) { Text(s.localCancel) }
    } else if (download is ModelDownloadState.Verifying && download.modelId == selected.id) {
        Text(text = s.localVerifying)
        // No progress argument, so the bar is indeterminate during verification.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    } else if (ui.isInstalled(selected)) {
        // Engine state for the installed model.
        when (val engine = ui.engine) {
            is LocalEngineState.Warming -> Text(
                text = if (engine.firstTime) s.localWarmingFirst else s.localWarming,
            )
            // The caption below covers Loading and Warming, while LocalPreparation adds the
            // elapsed time for those two states.
            LocalEngineState.Loading -> Text(text = s.localLoading)
            is LocalEngineState.Ready -> Text(
                text = s.localReady,
                color = MaterialTheme.colorScheme.primary,
            )
            is LocalEngineState.Failed -> Text(
                text = s.localFailedFmt.format(engine.message),
                color = MaterialTheme.colorScheme.error,
            )
            // Nothing is shown for an unloaded engine; the stats, context size and delete button
            // still appear.
            LocalEngineState.Unloaded -> Unit
        }
        // LocalPreparation is composed only in these two states, so its timer and keep-screen-on
        // effect end when the engine becomes Ready, Failed or Unloaded.
        if (ui.engine is LocalEngineState.Loading || ui.engine is LocalEngineState.Warming) LocalPreparation(ui.engine)
        // Performance counters of the last turn.
        ui.stats?.let { stats ->
            Text(
                text = s.localStatsFmt.format(stats.tokensPerSecond, stats.promptTokens, stats.cachedTokens),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The context size is shown for every installed model, whatever the engine state.
        Text(
            text = s.localContextFmt.format(ui.contextSize),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Delete passes the selected model; the installed view changes only once the caller's
        // state does.
        OutlinedButton(onClick = { ui.onDelete(selected) }) { Text(s.localDelete) }
    } else {
        // A failure message shows only when it belongs to the selected model, above the button
        // that retries the download.
        if (download is ModelDownloadState.Failed && download.modelId == selected.id) {
            Text(text = download.message, color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = { ui.onDownload(selected) }, modifier = Modifier.fillMaxWidth()) {
            // The size is truncated to whole MiB by integer division.
            Text(s.localDownloadFmt.format(selected.sizeBytes / MEGABYTE))
        }
    }
}

// While the engine loads or warms up: the time since it began, and the screen
// kept on until it is done.
@Composable
private fun LocalPreparation(engine: LocalEngineState) {
    // Keyed on engine, so a different engine value restarts both the start time and the counter
    // from zero.
    val began = remember(engine) { System.currentTimeMillis() }
    var seconds by remember(engine) { mutableLongStateOf(0L) }
    // The clock ticks off the main thread, so the screen is idle between two seconds.
    LaunchedEffect(engine) {
        // Off the main thread; the counter is still written to Compose state, which schedules a
        // recomposition each time its value changes.
        withContext(Dispatchers.Default) {
            while (true) {
                // Computed from the wall clock rather than incremented, so late wakeups from delay
                // do not accumulate as drift.
                seconds = (System.currentTimeMillis() - began) / 1000
                delay(1000)
            }
        }
    }
    // Split into minutes and seconds, so 125 seconds displays as 2 and 5.
    Text(text = L.s.localElapsedFmt.format(seconds / 60, seconds % 60), style = MaterialTheme.typography.bodySmall)
    Text(text = L.s.localKeepOpen, style = MaterialTheme.typography.bodySmall)
    val view = LocalView.current
    // Keeps the screen on only while this composable is shown; onDispose clears the flag when the
    // engine leaves Loading or Warming or the screen closes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * Combines a free-text model field with a menu of suggestions. Typing and choosing a suggestion
 * both go through onModelChange, and the menu's open state is local.
 */
@Composable
private fun ModelDropdown(value: String, onModelChange: (String) -> Unit, suggestions: List<String>, hint: String) {
    // The text from this s value provides the field's label.
    val s = L.s
    // Survives recomposition without a key, so an open menu stays open while the value changes.
    var expanded by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu the text field as its anchor.
    Box(modifier = Modifier.fillMaxWidth()) {
        // The trailing button is added only when suggestions is non-empty, so with no suggestions
        // there is no way to open the menu.
        OutlinedTextField(
            value = value,
            onValueChange = onModelChange,
            label = { Text(s.model) },
            supportingText = { Text(hint) },
            trailingIcon = if (suggestions.isEmpty()) null else {
                { IconButton(onClick = { expanded = true }) { } }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Tapping outside closes the menu through onDismissRequest without changing the value.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing an item sends it through onModelChange and closes the menu.
            for (suggestion in suggestions) {
                // Each item shows the suggestion exactly as given, and that same string becomes
                // the model value.
                DropdownMenuItem(
                    text = { Text(suggestion) },
                    onClick = {
                        onModelChange(suggestion)
                        expanded = false
                    },
                )
            }
        }
    }
}
