/*
 * Exposes the runtime's closeWebPage as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class CloseWebPageRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.closeWebPage() } }
