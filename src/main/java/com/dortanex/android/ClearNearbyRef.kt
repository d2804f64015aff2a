/*
 * Exposes the runtime's clearNearby as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class ClearNearbyRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.clearNearby() } }
