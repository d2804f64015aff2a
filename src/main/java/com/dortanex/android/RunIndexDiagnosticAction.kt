/*
 * Adapts runtime.runIndexDiagnostic into a (String) -> Unit callback taking a model token.
 */
package com.dortanex.android

internal class RunIndexDiagnosticAction(private val runtime: DortanexRuntime) : (String) -> Unit {
    override fun invoke(modelToken: String) {
        runtime.runIndexDiagnostic(modelToken)
    }
}
