package com.dortanex.android

import android.os.Looper
import com.dortanex.core.DialogueState
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Waits, running the app's main thread, until [condition] holds. */
internal fun awaitUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/** Types [text] as the main screen does and waits for the answer to it. */
internal fun ask(runtime: DortanexRuntime, text: String): String {
    runtime.submitText(text)
    awaitUntil { runtime.status.state == DialogueState.LISTENING && runtime.status.transcript == text && runtime.status.response.isNotEmpty() }
    return runtime.status.response
}
