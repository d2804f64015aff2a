/*
 * Lists the project's image files, shows a single image in full width on tap, and then lists the
 * app's web pages. The only state here is the path of the image being shown. Bitmap loading runs
 * outside composition and is keyed on that path, and adding, deleting and opening are all left to
 * the caller.
 */
package com.dortanex.android.ui

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage

/**
 * The project's images ("+ images" opens the system's picker, [onAddImages]; a tap shows one
 * large, read through [resolveUri]; each can be deleted) and the app's web pages (a tap opens one).
 */
@Composable
internal fun ProjectImagesAndPages(
    images: List<ProjectImage>,
    onAddImages: () -> Unit,
    resolveUri: (String) -> Uri,
    onDeleteImage: (String) -> Unit,
    webpages: List<ProjectAsset>,
    onOpenPage: (ProjectAsset) -> Unit,
) {
    var shown by remember { mutableStateOf<String?>(null) }
    // The context is read during composition because the produceState block below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    TextButton(onClick = onAddImages) { Text(L.s.addImages) }
    images.forEach { image ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap sets the shown path, and that path drives the viewer below.
            Text(image.name, Modifier.weight(1f).clickable { shown = image.path })
            IconButton(onClick = { onDeleteImage(image.path) }, Modifier.semantics { contentDescription = L.s.deleteFile }) { DeleteIcon() }
        }
    }
    // The bitmap is produced by projectScreenImageViewerBitmap in a coroutine that restarts
    // whenever the path changes. Until it yields a bitmap, only the path and the Close button
    // appear.
    shown?.let { path ->
        val bitmap by produceState<ImageBitmap?>(null, path) { value = projectScreenImageViewerBitmap(context, resolveUri, path) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(path, Modifier.weight(1f))
            // Close clears the path, which removes the whole viewer.
            TextButton(onClick = { shown = null }) { Text(L.s.close) }
        }
        // The path also serves as the image's content description.
        bitmap?.let { Image(it, path, Modifier.fillMaxWidth()) }
    }
    Text(L.s.appWebpages, style = MaterialTheme.typography.titleSmall)
    // Each page is plain tappable text that is handed to onOpenPage.
    webpages.forEach { page -> Text(page.path, Modifier.clickable { onOpenPage(page) }) }
}
