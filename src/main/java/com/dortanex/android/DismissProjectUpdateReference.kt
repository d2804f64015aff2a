package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissProjectUpdateReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DortanexRuntime::class.java,
    "dismissProjectUpdate",
    "dismissProjectUpdate()V",
    0,
), () -> Unit {
    /**
     * Fails with ClassCastException if the bound receiver is not a DortanexRuntime.
     */
    override fun invoke() = (receiver as DortanexRuntime).dismissProjectUpdate()
}
