/*
 * Asks the runtime to reload its active project and returns that call's result.
 */
package com.dortanex.android

internal suspend fun reloadProjectAfterDelete(runtime: DortanexRuntime) =
    runtime.reloadActiveProject()
