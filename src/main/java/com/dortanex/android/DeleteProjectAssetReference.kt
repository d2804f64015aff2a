/*
 * Function value bound to a DortanexRuntime that forwards an asset path string to
 * deleteProjectAsset.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeleteProjectAssetReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "deleteProjectAsset",
    "deleteProjectAsset(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    /**
     * The path string is passed through unchanged.
     */
    override fun invoke(path: String) = (receiver as DortanexRuntime).deleteProjectAsset(path)
}
