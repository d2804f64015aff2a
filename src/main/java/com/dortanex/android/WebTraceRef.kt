/*
 * Forwards each trace line to the runtime's webTrace as a one-argument callback.
 */
package com.dortanex.android

internal class WebTraceRef(private val receiver: DortanexRuntime) : Function1<String, Unit> { override fun invoke(line: String) { receiver.webTrace(line) } }
