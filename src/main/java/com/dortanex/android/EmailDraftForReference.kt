/*
 * Suspend function value that looks up a draft by message uid through emailDraftFor on its bound
 * DortanexRuntime.
 */
package com.dortanex.android

import com.dortanex.core.EmailDraftRecord
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 counts the uid plus the Continuation.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EmailDraftForReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DortanexRuntime::class.java,
    "emailDraftFor",
    "emailDraftFor(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (String) -> EmailDraftRecord? {
    /**
     * A null result passes through.
     */
    override suspend fun invoke(messageUid: String): EmailDraftRecord? = (receiver as DortanexRuntime).emailDraftFor(messageUid)
}
