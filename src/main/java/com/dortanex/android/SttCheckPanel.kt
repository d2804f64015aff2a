package com.dortanex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.dortanex.android.ui.L

/**
 * The speech-recognition check on the main screen: the recogniser's status ([status], the bundled
 * models' installation while it runs), the file being installed ([installPath], with Retry once the
 * installation stopped on it), one Transcribe and one Delete per recogniser bundle ([models]), the
 * sample played back, stopped and recorded, and the last [report].
 */
@Composable
internal fun sttCheckPanel(
    report: SttCheckReport?, sample: SttSample, onPlay: () -> Unit, onStop: () -> Unit, onSave: () -> Unit,
    onTranscribe: (SttModelDownloadOption) -> Unit, onRetry: () -> Unit, onDelete: (SttModelDownloadOption) -> Unit,
    models: List<SttModelDownloadOption>, status: String, installPath: String, isLoading: Boolean,
) {
    val small = MaterialTheme.typography.bodySmall
    Column {
        Text(L.s.statusFmt.format(status), style = small)
        if (installPath.isNotBlank()) {
            Text(L.s.fileFmt.format(installPath), style = small)
            if (!isLoading) TextButton(onClick = onRetry) { Text(L.s.retry) }
        }
        models.forEach { model ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onTranscribe(model) }, enabled = !isLoading) { Text(L.s.transcribeFmt.format(model.label)) }
                TextButton(onClick = { onDelete(model) }, enabled = !isLoading) { Text(L.s.delete) }
            }
        }
        sample.reference?.let { Text(L.s.referenceFmt.format(it), style = small) }
        Row {
            TextButton(onClick = onPlay) { Text(L.s.readAloud) }
            TextButton(onClick = onStop) { Text(L.s.stopRead) }
            TextButton(onClick = onSave) { Text(L.s.save) }
        }
        report?.let { r ->
            val t = r.transcription
            Text(L.s.fileInfoFmt.format(r.file, r.backend), style = small)
            Text(L.s.audioDurationFmt.format(r.durationSeconds), style = small)
            Text(L.s.textFmt.format(t.text), style = small)
            Text(L.s.decodingFmt.format(t.decodingMs, "%.2f".format(t.realTimeFactor)), style = small)
            t.language?.let { Text(L.s.detectedLanguageFmt.format(it), style = small) }
            r.wordErrorRate?.let { Text(L.s.werFmt.format(it.percent, it.errors), style = small) }
        }
    }
}
