/*
 * Asks the runtime to reload its active project and returns that call's result.
 */
package com.dortanex.android

internal suspend fun reloadProjectAfterWrite(runtime: DortanexRuntime) =
    runtime.reloadActiveProject()
