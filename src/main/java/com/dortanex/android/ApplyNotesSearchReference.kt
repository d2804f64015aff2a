/*
 * Bound function value that forwards a Boolean flag to applyNotesSearch on a DortanexRuntime
 * receiver.
 */
package com.dortanex.android

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ApplyNotesSearchReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "applyNotesSearch",
    "applyNotesSearch(Z)V",
    0,
), (Boolean) -> Unit {
    /**
     * Arity 1 matches this single flag.
     */
    override fun invoke(enabled: Boolean) = (receiver as DortanexRuntime).applyNotesSearch(enabled)
}
