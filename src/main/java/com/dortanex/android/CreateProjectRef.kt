/*
 * Forwards a project name to the runtime's createProject as a one-argument callback.
 */
package com.dortanex.android

internal class CreateProjectRef(private val receiver: DortanexRuntime) : Function1<String, Unit> { override fun invoke(name: String) { receiver.createProject(name) } }
