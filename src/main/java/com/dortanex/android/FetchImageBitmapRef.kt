/*
 * Exposes the runtime's fetchImageBitmap as a suspend function value, passing a null url through
 * unchanged and returning the runtime's nullable ImageBitmap as is.
 */
package com.dortanex.android

import androidx.compose.ui.graphics.ImageBitmap

internal class FetchImageBitmapRef(private val receiver: DortanexRuntime) : suspend (String?) -> ImageBitmap? { override suspend fun invoke(url: String?): ImageBitmap? { return receiver.fetchImageBitmap(url) } }
