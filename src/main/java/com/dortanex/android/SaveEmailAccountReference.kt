package com.dortanex.android

import com.dortanex.core.EmailAccountRecord
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4 covers the record, the password, the access token and the Continuation. The descriptor
 * string must keep that parameter order.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SaveEmailAccountReference(
    receiver: Any,
) : FunctionReferenceImpl(
    4,
    receiver,
    DortanexRuntime::class.java,
    "saveEmailAccount",
    "saveEmailAccount(Lcom/dortanex/core/EmailAccountRecord;Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (EmailAccountRecord, String, String) -> Unit {
    override suspend fun invoke(record: EmailAccountRecord, password: String, accessToken: String): Unit = (receiver as DortanexRuntime).saveEmailAccount(record, password, accessToken)
}
