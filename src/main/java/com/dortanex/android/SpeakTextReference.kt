/*
 * Function value bound to a DortanexRuntime that passes a text string to speakText.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SpeakTextReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "speakText",
    "speakText(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    /**
     * The receiver is cast on every call.
     */
    override fun invoke(text: String) = (receiver as DortanexRuntime).speakText(text)
}
