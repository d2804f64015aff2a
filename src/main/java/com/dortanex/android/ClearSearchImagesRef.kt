/*
 * Exposes the runtime's clearSearchImages as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class ClearSearchImagesRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.clearSearchImages() } }
