/*
 * Exposes the runtime's stopMusic as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class StopMusicRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.stopMusic() } }
