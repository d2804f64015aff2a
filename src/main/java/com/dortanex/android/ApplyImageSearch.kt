/*
 * Stores an image search query with at most four results and clears any earlier save message.
 */
package com.dortanex.android

import com.dortanex.core.WebImageResult

suspend fun DortanexRuntime.applyImageSearch(query: String, images: List<WebImageResult>) {
    searchImagesQuery = query
    searchImages = images.take(4)
    imageSaveMessage = null
}
