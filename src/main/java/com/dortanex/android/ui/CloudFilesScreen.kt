package com.dortanex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortanex.core.CloudFile

/**
 * The files of the cloud application: the folder [path] with its [files], or the open file's
 * [content]; [error] shows the last failure (such as an account without the subscription). The
 * open file can be downloaded into the active project ([onDownload], its outcome [downloadMessage]).
 */
@Composable
internal fun CloudFilesScreen(
    application: String,
    path: String,
    files: List<CloudFile>,
    content: String?,
    error: String?,
    loading: Boolean,
    onOpenFolder: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onGoUp: () -> Unit,
    onCloseFile: () -> Unit,
    onRefresh: () -> Unit,
    downloadMessage: String?,
    onDownload: () -> Unit,
    onBack: () -> Unit,
) {
    val s = L.s
    // Leaving the screen closes the open file.
    DisposableEffect(Unit) { OnCloseFileDisposable(onCloseFile) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            TextButton(onClick = if (content != null) onCloseFile else onBack) { Text(s.back) }
            if (content == null && path.isNotEmpty()) TextButton(onClick = onGoUp) { Text(s.parentFolder) }
            if (content == null) TextButton(onClick = onRefresh) { Text(s.refresh) }
        }
        Text(s.cloud, style = MaterialTheme.typography.titleMedium)
        Text(s.documentsFmt.format(application) + if (path.isNotEmpty()) " · $path" else "", style = MaterialTheme.typography.bodySmall)
        error?.let {
            Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                CloudFilesErrorText(it).invoke()
            }
        }
        if (loading) {
            Row(Modifier.padding(vertical = 8.dp)) {
                CircularProgressIndicator()
                Text(s.loadingFiles, Modifier.padding(start = 12.dp))
            }
        }
        if (content != null) {
            Row {
                Text(s.openedFile, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                TextButton(onClick = onDownload) { Text(s.download) }
            }
            downloadMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            SelectionContainer(Modifier.verticalScroll(rememberScrollState())) { Text(content) }
        } else if (!loading && error == null && files.isEmpty()) {
            Text(s.emptyFolder, Modifier.padding(vertical = 8.dp))
        } else {
            val itemContent = CloudFileItemContent(files, onOpenFolder, onOpenFile)
            LazyColumn {
                items(
                    files.size,
                    key = CloudFileItemKey({ it.path }, files),
                    contentType = CloudFileItemContentType(CloudFileNullContentType, files),
                ) { index -> itemContent.invoke(this, index) }
            }
        }
    }
}

/** One file or folder of the list; a tap opens it. */
@Composable
internal fun CloudFileRow(file: CloudFile, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(if (file.isFolder) L.s.folder + " · " + file.name else file.name)
        if (!file.isFolder) Text("${file.size} o · ${file.modified}", style = MaterialTheme.typography.bodySmall)
    }
}
