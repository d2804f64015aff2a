package com.dortanex.android

import android.net.Uri
import com.dortanex.core.VCardImportSummary
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds importContactsVcf on a DortanexRuntime receiver. Arity 2 counts the Uri plus the suspend
 * Continuation.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ImportContactsVcfReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DortanexRuntime::class.java,
    "importContactsVcf",
    "importContactsVcf(Landroid/net/Uri;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (Uri) -> VCardImportSummary {
    override suspend fun invoke(uri: Uri): VCardImportSummary = (receiver as DortanexRuntime).importContactsVcf(uri)
}
