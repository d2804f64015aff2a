package com.dortanex.android

/**
 * Argument order is kept: from then to go to renameProject as given.
 */
internal class RenameProjectRef(private val receiver: DortanexRuntime) : Function2<String, String, Unit> { override fun invoke(from: String, to: String) { receiver.renameProject(from, to) } }
