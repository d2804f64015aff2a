package com.dortanex.android

import com.dortanex.android.speech.SherpaSpeechToText
import com.dortanex.android.speech.SttModelStore
import com.dortanex.android.ui.L
import com.dortanex.core.AudioFrame
import com.dortanex.core.PcmWav
import com.dortanex.core.WordErrorRateCalculator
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

/** The best recogniser bundle ready with its label and size, else the first one's missing files. */
internal fun DortanexRuntime.refreshSttState() {
    val bundle = SttModelStore.best(context) ?: SttModelStore.bundles(context).first()
    sttState = if (bundle.isComplete) SttState.Ready(bundle.backend.label, bundle.totalBytes) else SttState.Missing(bundle.missingFiles)
}

/** The check: the sample transcribed by the recogniser of the bundle labelled [label], and its report. */
internal fun DortanexRuntime.runSttCheck(label: String) {
    val bundle = SttModelStore.bundles(context).firstOrNull { it.backend.label == label } ?: return
    sttCheckJob?.cancel()
    sttCheckJob = scope.launch {
        if (!bundle.isComplete) {
            sttState = SttState.Missing(bundle.missingFiles)
            return@launch
        }
        sttChecking = true
        sttState = SttState.Loading
        val recogniser = SherpaSpeechToText(bundle)
        try {
            val sample = sttSample
            val audio = withContext(Dispatchers.IO) { decodeWavFile(sample.wav) }
            recogniser.load()
            sttState = SttState.Ready(bundle.backend.label, bundle.totalBytes)
            val transcription = recogniser.transcribe(audio.samples, audio.sampleRate)
            sttReport = SttCheckReport(
                sample.wav.name, bundle.backend.label, transcription, audio.durationSeconds,
                sample.reference?.let { WordErrorRateCalculator.compute(it, transcription.text) },
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            sttState = SttState.Failure(error.message ?: error.toString())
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

/** Plays the check's sample back as it was recorded. */
internal fun DortanexRuntime.playSttSample() {
    stopSttSample()
    val wav = sttSample.wav
    samplePlayJob = scope.launch {
        runCatching {
            val audio = withContext(Dispatchers.IO) { PcmWav.read(wav.readBytes()) }
            val pcm = ShortArray(audio.samples.size) { (audio.samples[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
            playback.play(AudioFrame(pcm, audio.sampleRate))
        }
    }
}

internal fun DortanexRuntime.stopSttSample() {
    samplePlayJob?.cancel()
    samplePlayJob = null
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
