/*
 * Function value bound to a DortanexRuntime that turns a path string into a Uri through
 * resolveUri.
 */
package com.dortanex.android

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ResolveUriReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "resolveUri",
    "resolveUri(Ljava/lang/String;)Landroid/net/Uri;",
    0,
), (String) -> Uri {
    /**
     * Returns the Uri from resolveUri as is.
     */
    override fun invoke(path: String): Uri = (receiver as DortanexRuntime).resolveUri(path)
}
