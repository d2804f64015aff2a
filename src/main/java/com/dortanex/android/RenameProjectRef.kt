package com.dortanex.android

/**
 * Argument order is kept: p1 then p2 go to renameProject as given.
 */
internal class RenameProjectRef(private val receiver: DortanexRuntime) : Function2<String, String, Unit> { override fun invoke(p1: String, p2: String) { receiver.renameProject(p1, p2) } }
