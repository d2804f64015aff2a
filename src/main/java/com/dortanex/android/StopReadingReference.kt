/*
 * No-argument function value that calls stopReading on its bound DortanexRuntime.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the empty descriptor.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StopReadingReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DortanexRuntime::class.java,
    "stopReading",
    "stopReading()V",
    0,
), () -> Unit {
    override fun invoke() = (receiver as DortanexRuntime).stopReading()
}
