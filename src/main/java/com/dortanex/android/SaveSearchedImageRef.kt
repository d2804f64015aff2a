/*
 * Hands each WebImageResult to the runtime's saveSearchedImage through a one-argument callback.
 */
package com.dortanex.android

import com.dortanex.core.WebImageResult

internal class SaveSearchedImageRef(private val receiver: DortanexRuntime) : Function1<WebImageResult, Unit> { override fun invoke(image: WebImageResult) { receiver.saveSearchedImage(image) } }
