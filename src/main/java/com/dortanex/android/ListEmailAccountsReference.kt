/*
 * Suspend function value that returns the account list from listEmailAccounts on its bound
 * DortanexRuntime receiver.
 */
package com.dortanex.android

import com.dortanex.core.EmailAccountRecord
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 counts only the Continuation of the suspend call.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ListEmailAccountsReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "listEmailAccounts",
    "listEmailAccounts(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> List<EmailAccountRecord> {
    override suspend fun invoke(): List<EmailAccountRecord> = (receiver as DortanexRuntime).listEmailAccounts()
}
