/*
 * Shows one page of a PDF at a time with previous and next buttons. A LaunchedEffect keyed on path
 * and page resolves the path to a Uri and opens it read-only. It renders the chosen page into a
 * white bitmap on the IO dispatcher and stores it in state. The page count is learned during that
 * render and bounds the next button. Until a bitmap exists, placeholder text is shown instead.
 */
package com.dortanex.android.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PdfViewer(path: String, resolveUri: (String) -> Uri?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on path, so opening another document resets the count and the page to zero.
    var pageCount by remember(path) { mutableIntStateOf(0) }
    var page by remember(path) { mutableIntStateOf(0) }
    // Also keyed on page, so turning a page drops the old bitmap and the placeholder shows until
    // the new render finishes.
    var bitmap by remember(path, page) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(path, page) {
        withContext(Dispatchers.IO) {
            // Any throw is swallowed here. A null Uri or descriptor also exits quietly, and in
            // each case the bitmap stays null.
            runCatching {
                val uri = resolveUri(path) ?: return@runCatching
                val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return@runCatching
                // A file that isn't a PDF makes the renderer throw; the descriptor is closed then.
                val renderer = runCatching { PdfRenderer(pfd) }.onFailure { pfd.close() }.getOrThrow()
                try {
                    pageCount = renderer.pageCount
                    // Clamps the page to a valid index, so a requested page 7 in a 5-page file
                    // opens index 4.
                    val p = renderer.openPage(page.coerceIn(0, (renderer.pageCount - 1).coerceAtLeast(0)))
                    try {
                        // The caps bound memory: at most 2000 × 2800 pixels × 4 bytes, about 22.4
                        // MB per page.
                        val b = Bitmap.createBitmap(
                            p.width.coerceAtMost(2000),
                            p.height.coerceAtMost(2800),
                            Bitmap.Config.ARGB_8888,
                        )
                        // Unpainted areas of a page would otherwise stay transparent.
                        b.eraseColor(android.graphics.Color.WHITE)
                        p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap = b
                    } finally {
                        p.close()
                    }
                } finally {
                    // The renderer is closed before the descriptor it was built on.
                    renderer.close()
                    pfd.close()
                }
            }
        }
    }

    Column(modifier) {
        Row {
            TextButton(onClick = { if (page > 0) page -= 1 }, enabled = page > 0) { Text("← ${page + 1}") }
            TextButton(
                onClick = { if (page < pageCount - 1) page += 1 },
                enabled = page < pageCount - 1,
            ) { Text("${page + 1} / ${pageCount.coerceAtLeast(1)} →") }
        }
        // bitmap is a delegated var, so it cannot be smart-cast and needs !! below.
        if (bitmap != null) Image(
            bitmap = bitmap!!.asImageBitmap(),
            contentDescription = "$path page ${page + 1}",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(4.dp),
        ) else Text(
            if (L.language == "en") "Rendering…" else "Rendu…",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
