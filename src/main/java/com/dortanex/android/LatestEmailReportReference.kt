/*
 * Suspend function value that fetches the nullable result of latestEmailReport from its bound
 * DortanexRuntime.
 */
package com.dortanex.android

import com.dortanex.core.EmailReportRecord
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is the Continuation alone, since the call takes no arguments.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LatestEmailReportReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "latestEmailReport",
    "latestEmailReport(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> EmailReportRecord? {
    override suspend fun invoke(): EmailReportRecord? = (receiver as DortanexRuntime).latestEmailReport()
}
