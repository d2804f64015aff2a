/*
 * Forwards the entered text to the runtime's submitText as a one-argument callback.
 */
package com.dortanex.android

internal class SubmitTextRef(private val receiver: DortanexRuntime) : Function1<String, Unit> { override fun invoke(text: String) { receiver.submitText(text) } }
