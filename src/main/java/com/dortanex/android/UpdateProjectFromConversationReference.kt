/*
 * No-argument function value that calls updateProjectFromConversation on its bound
 * DortanexRuntime.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UpdateProjectFromConversationReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DortanexRuntime::class.java,
    "updateProjectFromConversation",
    "updateProjectFromConversation()V",
    0,
), () -> Unit {
    /**
     * The receiver is cast on each call, so a receiver of the wrong type only fails here.
     */
    override fun invoke() = (receiver as DortanexRuntime).updateProjectFromConversation()
}
