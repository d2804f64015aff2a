/*
 * Suspend function value that runs buildEmailReport on its bound DortanexRuntime and returns the
 * String.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 counts only the Continuation, since the call takes no arguments.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class BuildEmailReportReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "buildEmailReport",
    "buildEmailReport(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> String {
    override suspend fun invoke(): String = (receiver as DortanexRuntime).buildEmailReport()
}
