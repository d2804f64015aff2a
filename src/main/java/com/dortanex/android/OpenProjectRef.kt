/*
 * Forwards a project name to the runtime's openProject as a one-argument callback.
 */
package com.dortanex.android

internal class OpenProjectRef(private val receiver: DortanexRuntime) : Function1<String, Unit> { override fun invoke(name: String) { receiver.openProject(name) } }
