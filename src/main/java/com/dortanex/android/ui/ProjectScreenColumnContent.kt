/*
 * Builds the screen for one open project file: a header, an action row, and a content area that
 * picks a Markdown preview, PDF viewer, web page view or plain-text editor from the file's path.
 * Three caller-owned states tie it together. assetDraft holds the editable text that Read Aloud,
 * Discuss, Write and the Markdown preview all use. viewingText chooses between rendered and raw
 * views, and setting viewing to null closes the file. Every closing action calls onStopReading
 * before anything else and clears viewing last.
 */
package com.dortanex.android.ui

import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectPaths
import org.jsoup.Jsoup

/**
 * reading is a plain value from the caller, so the Read Aloud button switches between start and
 * stop only after the caller recomposes this screen with a new value.
 */
@Suppress("FunctionName")
@Composable
internal fun ProjectScreenColumnContent(
    asset: ProjectAsset,
    onResolveUri: (String) -> Uri?,
    onStopReading: () -> Unit,
    viewingText: MutableState<Boolean>,
    viewing: MutableState<ProjectAsset?>,
    reading: Boolean,
    onSpeakText: (String) -> Unit,
    onDiscuss: (String, String) -> Unit,
    onDeleteAsset: (String) -> Unit,
    assetDraft: MutableState<String>,
    onWriteAsset: (String, String) -> Unit,
) {
    // Leaving the file, or opening another, stops its reading.
    DisposableEffect(asset) { ProjectScreenStopReadingOnDispose(onStopReading) }
    // The weighted content area below shrinks when the keyboard opens, because the column is kept
    // clear of system bars, cutouts and the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Slim header: path + optional View switcher + Back.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the path the leftover width, so a long path is cut to one line with
            // an ellipsis while the buttons keep their size.
            Text(
                text = asset.path,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            if (ProjectPaths.isPreviewable(asset.path)) {
                // This toggle flips both ways, unlike View Text in the action row, which can only
                // set viewingText to true.
                TextButton(onClick = { viewingText.value = !viewingText.value }) {
                    if (viewingText.value) PreviewIcon() else EditIcon()
                    ProjectScreenViewToggleLabel(viewingText).invoke(this)
                }
            }
            // Back stops reading before clearing viewing, the same order the other closing actions
            // use.
            TextButton(
                onClick = {
                    onStopReading()
                    viewing.value = null
                },
            ) { ProjectStrings.stopReadingButtonLabel() }
        }

        // Action row: Read Aloud, Discuss, View Text, Delete.
        // View Text is hidden for PDFs.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One button both starts and stops: while reading is true it only stops; otherwise it
            // speaks the current draft.
            TextButton(
                onClick = {
                    if (reading) {
                        onStopReading()
                    } else {
                        val draft = assetDraft.value
                        // Web pages are read as their body text, falling back to the raw source.
                        val text = if (ProjectPaths.isWebPage(asset.path)) {
                            // Jsoup's text() returns the body's text without tags, so
                            // <p>Hi</p><p>there</p> is spoken as "Hi there". A null body yields an
                            // empty string, and if parsing throws, runCatching hands back the raw
                            // draft.
                            runCatching { Jsoup.parse(draft).body()?.text().orEmpty() }
                                .getOrElse { draft }
                        } else {
                            draft
                        }
                        onSpeakText(text)
                    }
                },
            ) { ProjectScreenReadAloudLabel(reading).invoke(this) }
            // Discuss passes the draft as it stands, including edits that were never written, and
            // then closes the file.
            TextButton(
                onClick = {
                    onStopReading()
                    onDiscuss(asset.path, assetDraft.value)
                    viewing.value = null
                },
            ) { ProjectStrings.discussButtonLabel() }
            if (!ProjectPaths.isPdf(asset.path)) {
                // For Markdown and web-page paths, setting this moves the content area off its
                // rendered branch.
                TextButton(onClick = { viewingText.value = true }) {
                    ProjectStrings.viewTextButtonLabel()
                }
            }
            // Delete hands only the path to onDeleteAsset; the draft is not written first.
            TextButton(
                onClick = {
                    onStopReading()
                    onDeleteAsset(asset.path)
                    viewing.value = null
                },
            ) { ProjectStrings.deleteButtonLabel() }
        }

        // Content area fills the remaining space: rendered Markdown,
        // a PDF viewer, a web view, or a text editor for the draft.
        val mdPath = ProjectPaths.isMarkdown(asset.path)
        // The branches are tried in order, so a Markdown path shows the preview whenever
        // viewingText is false, before the PDF and web page checks run. A PDF path that is not
        // Markdown reaches PdfViewer whatever viewingText holds, matching the hidden View Text
        // button.
        if (mdPath && viewingText.value.not()) {
            // Markdown defaults to rendered preview; "View Text"
            // flips to the raw source view.
            Surface(
                modifier = Modifier.fillMaxWidth().weight(1f),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // factory builds the WebView once. update runs again whenever assetDraft.value
                // changes, reloading the whole rendered page from the current draft.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            // With JavaScript off, no script in the rendered Markdown HTML runs.
                            settings.javaScriptEnabled = false
                        }
                    },
                    update = { wv ->
                        wv.loadDataWithBaseURL(
                            null,
                            renderMarkdown(assetDraft.value),
                            "text/html",
                            "utf-8",
                            null,
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else if (ProjectPaths.isPdf(asset.path)) {
            // The file is located through onResolveUri; this screen passes only the path.
            PdfViewer(
                path = asset.path,
                resolveUri = onResolveUri,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else if (ProjectPaths.isWebPage(asset.path) && viewingText.value.not()) {
            ProjectWebView(
                pagePath = asset.path,
                resolveUri = onResolveUri,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else {
            // Edits go straight into assetDraft, so Read Aloud, Discuss and Write on this screen
            // all see them before anything is saved.
            OutlinedTextField(
                value = assetDraft.value,
                onValueChange = { assetDraft.value = it },
                modifier = Modifier.fillMaxWidth().weight(1f),
                textStyle = TextStyle(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp,
                ),
                placeholder = { ProjectStrings.assetDraftPlaceholder() },
            )
            // Writes the edited draft back to the asset and closes the view.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Write exists only in this editor branch, so the rendered, PDF and web views
                // offer no way to save.
                Button(
                    onClick = {
                        onStopReading()
                        onWriteAsset(asset.path, assetDraft.value)
                        viewing.value = null
                    },
                    modifier = Modifier.weight(1f),
                ) { ProjectStrings.writeButtonLabel() }
            }
        }
    }
}
