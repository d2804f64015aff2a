/*
 * Suspend function value that runs syncEmails on its bound DortanexRuntime and returns the String
 * it yields.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is the Continuation.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SyncEmailsReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "syncEmails",
    "syncEmails(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> String {
    override suspend fun invoke(): String = (receiver as DortanexRuntime).syncEmails()
}
