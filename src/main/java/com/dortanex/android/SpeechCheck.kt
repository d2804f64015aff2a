package com.dortanex.android

import com.dortanex.android.speech.SherpaSpeechToText
import com.dortanex.android.speech.SttModelStore
import com.dortanex.android.ui.L
import com.dortanex.core.AudioFrame
import com.dortanex.core.PcmWav
import com.dortanex.core.STT_SAMPLE_RATE
import com.dortanex.core.WordErrorRateCalculator
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the models the APK carries (its assets manifest) into the app's files, unless they are
 * there already at their size; the progress shows on the main screen. Retry runs it again.
 */
internal suspend fun DortanexRuntime.installBundledModels() {
    if (BundledModelInstaller.hasBundledModels(context) && !BundledModelInstaller.isUpToDate(context)) {
        installProgress = BundledModelInstaller.install(context) { progress -> scope.launch { installProgress = progress } }
    }
    refreshSttState()
}

/** The check's status: the best recogniser bundle ready with its label and size, else the first one's missing files. */
internal fun DortanexRuntime.refreshSttState() {
    val bundle = SttModelStore.best(context) ?: SttModelStore.bundles(context).first()
    sttCheckState = if (bundle.isComplete) SttState.Ready(bundle.backend.label, bundle.totalBytes) else SttState.Missing(bundle.missingFiles)
}

/** The check: the sample transcribed by the recogniser of the bundle labelled [label], and its report. */
internal fun DortanexRuntime.runSttCheck(label: String) {
    val bundle = SttModelStore.bundles(context).firstOrNull { it.backend.label == label } ?: return
    sttCheckJob?.cancel()
    sttCheckJob = scope.launch {
        if (!bundle.isComplete) {
            sttCheckState = SttState.Missing(bundle.missingFiles)
            return@launch
        }
        sttChecking = true
        sttCheckState = SttState.Loading
        val recogniser = SherpaSpeechToText(bundle)
        try {
            val sample = sttSample
            val audio = withContext(Dispatchers.IO) { decodeWavFile(sample.wav) }
            recogniser.load()
            sttCheckState = SttState.Ready(bundle.backend.label, bundle.totalBytes)
            val transcription = recogniser.transcribe(audio.samples, audio.sampleRate)
            sttReport = SttCheckReport(
                sample.wav.name, bundle.backend.label, transcription, audio.durationSeconds,
                sample.reference?.let { WordErrorRateCalculator.compute(it, transcription.text) },
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            sttCheckState = SttState.Failure(error.message ?: error.toString())
        } finally {
            recogniser.release()
            sttChecking = false
        }
    }
}

/** Deletes the files of the bundle labelled [label] (the VAD, shared by all, stays). */
internal fun DortanexRuntime.deleteSttBundle(label: String) {
    val bundle = SttModelStore.bundles(context).firstOrNull { it.backend.label == label } ?: return
    bundle.root.deleteRecursively()
    refreshSttState()
}

/** Plays the check's sample back. */
internal fun DortanexRuntime.playSttSample() {
    stopSttSample()
    val wav = sttSample.wav
    sampleJob = scope.launch {
        runCatching {
            val audio = withContext(Dispatchers.IO) { PcmWav.read(wav.readBytes()) }
            val pcm = ShortArray(audio.samples.size) { (audio.samples[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
            playback.play(AudioFrame(pcm, audio.sampleRate))
        }
    }
}

/** Records the microphone as the check's sample, until Stop: the WAV is written then. */
internal fun DortanexRuntime.recordSttSample() {
    stopSttSample()
    val wav = sttSample.wav
    sampleJob = scope.launch(Dispatchers.IO) {
        val pcm = ByteArrayOutputStream()
        var rate = STT_SAMPLE_RATE
        try {
            AndroidAudioCapture().frames().collect { frame ->
                rate = frame.sampleRate
                frame.samples.forEach { pcm.write(it.toInt()); pcm.write(it.toInt() shr 8) }
            }
        } finally {
            wav.parentFile?.mkdirs()
            wav.writeBytes(wavHeader(pcm.size(), rate) + pcm.toByteArray())
        }
    }
}

/** The 44-byte header of a mono 16-bit PCM WAV holding [dataBytes] bytes at [sampleRate]. */
internal fun wavHeader(dataBytes: Int, sampleRate: Int): ByteArray =
    ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + dataBytes); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataBytes)
    }.array()

internal fun DortanexRuntime.stopSttSample() {
    sampleJob?.cancel()
    sampleJob = null
    playback.stop()
}

/** The check's status line: the bundled models' installation while it runs, else the recogniser's state. */
internal fun sttStatusText(state: SttState, install: ModelInstallProgress?): String {
    if (install != null && install.error == null && !install.isFinished && install.totalFiles > 0) {
        return L.s.downloadProgressFmt.format(
            install.fileIndex, install.totalFiles, (install.doneBytes + install.copiedBytes) / MEGABYTE, install.totalBytes / MEGABYTE,
        )
    }
    return when (state) {
        SttState.Idle, SttState.Loading -> "…"
        is SttState.Ready -> "${state.backendLabel} · ${state.modelBytes / MEGABYTE} Mo"
        is SttState.Missing -> state.files.joinToString(", ")
        is SttState.Failure -> state.message
    }
}

private const val MEGABYTE = 1024 * 1024L
