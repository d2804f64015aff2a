/*
 * Function value bound to a DortanexRuntime that forwards an image path string to
 * deleteProjectImage.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeleteProjectImageReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "deleteProjectImage",
    "deleteProjectImage(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    /**
     * A receiver that is not a DortanexRuntime still constructs, but the call fails when invoked.
     */
    override fun invoke(path: String) = (receiver as DortanexRuntime).deleteProjectImage(path)
}
