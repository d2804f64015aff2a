/*
 * No-argument function value that returns the String from emailProviderNotice on a bound
 * DortanexRuntime.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 because this call is not suspend and takes no arguments.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EmailProviderNoticeReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DortanexRuntime::class.java,
    "emailProviderNotice",
    "emailProviderNotice()Ljava/lang/String;",
    0,
), () -> String {
    override fun invoke(): String = (receiver as DortanexRuntime).emailProviderNotice()
}
