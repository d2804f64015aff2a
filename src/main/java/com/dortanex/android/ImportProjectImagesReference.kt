/*
 * Function value bound to a DortanexRuntime that hands a list of Uris to importProjectImages in
 * one call.
 */
package com.dortanex.android

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ImportProjectImagesReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "importProjectImages",
    "importProjectImages(Ljava/util/List;)V",
    0,
), (List<Uri>) -> Unit {
    /**
     * The whole list goes over at once.
     */
    override fun invoke(uris: List<Uri>) = (receiver as DortanexRuntime).importProjectImages(uris)
}
