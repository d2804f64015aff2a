/*
 * Exposes the runtime's interruptResponse as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class InterruptResponseRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.interruptResponse() } }
