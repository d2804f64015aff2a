/*
 * Passes a nullable suspending executor, which maps a WebCommand to a String, to the runtime's
 * registerWebExecutor unchanged, including null.
 */
package com.dortanex.android

import com.dortanex.core.WebCommand

internal class RegisterWebExecutorRef(private val receiver: DortanexRuntime) : Function1<(suspend (WebCommand) -> String)?, Unit> { override fun invoke(executor: (suspend (WebCommand) -> String)?) { receiver.registerWebExecutor(executor) } }
