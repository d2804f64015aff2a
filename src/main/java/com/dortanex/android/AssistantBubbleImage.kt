/*
 * A suspend function from a preview string to an image that returns null for every input.
 */
package com.dortanex.android

import androidx.compose.ui.graphics.ImageBitmap

internal object AssistantBubbleImage : suspend (String) -> ImageBitmap? {
    override suspend fun invoke(preview: String): ImageBitmap? {
        return null
    }
}
