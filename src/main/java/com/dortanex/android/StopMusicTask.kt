/*
 * Suspending runtime extension that delegates straight to the runtime's stopMusic call.
 */
package com.dortanex.android

suspend fun DortanexRuntime.stopMusicTask() {
    stopMusic()
}
