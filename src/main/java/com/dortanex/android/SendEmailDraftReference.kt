/*
 * Suspend function value that sends a draft by message uid through sendEmailDraft and returns its
 * String result.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 counts the uid and the Continuation.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SendEmailDraftReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DortanexRuntime::class.java,
    "sendEmailDraft",
    "sendEmailDraft(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (String) -> String {
    override suspend fun invoke(messageUid: String): String = (receiver as DortanexRuntime).sendEmailDraft(messageUid)
}
