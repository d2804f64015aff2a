package com.dortanex.android

import com.dortanex.android.speech.DialogueVoicePipeline
import com.dortanex.android.speech.SherpaSpeechToText
import com.dortanex.android.speech.SherpaVoiceActivityDetector
import com.dortanex.android.speech.SttModelStore

/**
 * The voice pipeline on the best complete STT bundle: the phone's microphone, the bundle's VAD and
 * recogniser, and the dialogue taking its events. Without a complete bundle (or when it fails to
 * load) null comes back, and the state says why: the files the preferred bundle misses, or the failure.
 */
internal suspend fun newVoicePipeline(runtime: DortanexRuntime): DialogueVoicePipeline? {
    val bundle = SttModelStore.best(runtime.context) ?: SttModelStore.bundles(runtime.context).first()
    runtime.sttState = SttState.Loading
    val recognizer = SherpaSpeechToText(bundle)
    val detector = SherpaVoiceActivityDetector(bundle.vad)
    try {
        recognizer.load()
        detector.load()
    } catch (failure: Exception) {
        val message = failure.message ?: failure.toString()
        runtime.sttState = if (bundle.isComplete) SttState.Failure(message) else SttState.Missing(bundle.missingFiles)
        return null
    }
    runtime.sttState = SttState.Ready(bundle.backend.label, bundle.totalBytes)
    return DialogueVoicePipeline(AndroidAudioCapture(), detector, recognizer, { !runtime.speaker.isIdle() }) { event ->
        DialogueEventHandler(runtime, event).invoke()
    }
}
