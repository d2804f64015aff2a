/*
 * Bound one-argument function value that passes a conversation id string to deleteConversation on
 * a DortanexRuntime.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeleteConversationReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "deleteConversation",
    "deleteConversation(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    /**
     * The receiver is cast on each call, not at construction.
     */
    override fun invoke(id: String) = (receiver as DortanexRuntime).deleteConversation(id)
}
