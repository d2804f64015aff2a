/*
 * Runs a web command through the supplied executor and returns its string.
 */
package com.dortanex.android

import com.dortanex.core.WebCommand

suspend fun runCommand(
    executor: suspend (WebCommand) -> String,
    command: WebCommand
): String = executor(command)
