/*
 * Exposes applyNewsSources on a bound DortanexRuntime as a plain one-argument function value that
 * takes a list of string pairs.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ApplyNewsSourcesReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "applyNewsSources",
    "applyNewsSources(Ljava/util/List;)V",
    0,
), (List<Pair<String, String>>) -> Unit {
    /**
     * The list is handed over unchanged.
     */
    override fun invoke(sources: List<Pair<String, String>>) = (receiver as DortanexRuntime).applyNewsSources(sources)
}
