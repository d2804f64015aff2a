package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RenameConversationReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DortanexRuntime::class.java,
    "renameConversation",
    "renameConversation(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), (String, String) -> Unit {
    /**
     * Forwards id and title in order. Swapping them would swap the two strings.
     */
    override fun invoke(id: String, title: String) = (receiver as DortanexRuntime).renameConversation(id, title)
}
