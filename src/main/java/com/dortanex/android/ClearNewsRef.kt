/*
 * Exposes the runtime's clearNews as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class ClearNewsRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.clearNews() } }
