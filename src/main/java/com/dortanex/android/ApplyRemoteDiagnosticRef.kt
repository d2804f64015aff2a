/*
 * Wraps the runtime's applyRemoteDiagnostic as a one-argument Boolean callback object.
 */
package com.dortanex.android

internal class ApplyRemoteDiagnosticRef(private val receiver: DortanexRuntime) : Function1<Boolean, Unit> { override fun invoke(enabled: Boolean) { receiver.applyRemoteDiagnostic(enabled) } }
