package com.dortanex.android

import com.dortanex.core.WebImageResult

/**
 * Forwards the WebImageResult unchanged to saveSearchedImage on the held runtime.
 */
internal class SaveSearchedImageRef(private val receiver: DortanexRuntime) : Function1<WebImageResult, Unit> { override fun invoke(p1: WebImageResult) { receiver.saveSearchedImage(p1) } }
