package com.dortanex.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

/** Resolves the image path to a URI and decodes the image from it. */
internal suspend fun projectScreenImageViewerBitmap(
    context: Context,
    resolveUri: (String) -> Uri,
    path: String,
): ImageBitmap? = decodeProjectImage(context, resolveUri(path))
