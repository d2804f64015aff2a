package com.dortanex.android

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dortanex.android.ui.L
import com.dortanex.android.ui.MicIcon

/** The main screen's mic: starts and stops listening; green while it listens. */
@Composable
internal fun micButton(runtime: DortanexRuntime) {
    IconButton(onClick = { runtime.toggleListening() }, modifier = Modifier.semantics { contentDescription = L.s.mic }) {
        MicIcon(runtime.listening)
    }
}
