package com.dortanex.android

import com.dortanex.core.EmailMessageRecord
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ListEmailMessagesReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "listEmailMessages",
    "listEmailMessages(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> List<EmailMessageRecord> {
    /**
     * A receiver that is not a DortanexRuntime fails here with ClassCastException, not at
     * construction.
     */
    override suspend fun invoke(): List<EmailMessageRecord> = (receiver as DortanexRuntime).listEmailMessages()
}
