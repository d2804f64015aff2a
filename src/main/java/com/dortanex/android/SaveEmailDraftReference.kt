/*
 * Suspend function value that passes an EmailDraftRecord to saveEmailDraft on its bound
 * DortanexRuntime and returns Unit.
 */
package com.dortanex.android

import com.dortanex.core.EmailDraftRecord
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 counts the draft and the Continuation, in descriptor order.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SaveEmailDraftReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DortanexRuntime::class.java,
    "saveEmailDraft",
    "saveEmailDraft(Lcom/dortanex/core/EmailDraftRecord;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (EmailDraftRecord) -> Unit {
    override suspend fun invoke(draft: EmailDraftRecord): Unit = (receiver as DortanexRuntime).saveEmailDraft(draft)
}
