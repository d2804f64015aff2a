/*
 * Forwards a project name to the runtime's deleteProject as a one-argument callback.
 */
package com.dortanex.android

internal class DeleteProjectRef(private val receiver: DortanexRuntime) : Function1<String, Unit> { override fun invoke(name: String) { receiver.deleteProject(name) } }
