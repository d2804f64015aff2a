/*
 * Function value bound to a DortanexRuntime that writes content to an asset path through
 * writeProjectAsset.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class WriteProjectAssetReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DortanexRuntime::class.java,
    "writeProjectAsset",
    "writeProjectAsset(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), (String, String) -> Unit {
    /**
     * Order matters here: the path comes first, then the content.
     */
    override fun invoke(path: String, content: String) = (receiver as DortanexRuntime).writeProjectAsset(path, content)
}
