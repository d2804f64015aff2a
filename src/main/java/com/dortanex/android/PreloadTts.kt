package com.dortanex.android

import android.util.Log
import com.dortanex.android.speech.SherpaTextToSpeech

internal suspend fun preloadTts(engine: SherpaTextToSpeech) {
    // Every Throwable is logged and swallowed, so preloading never fails its caller.
    try {
        // Charge le moteur de synthèse vocale en avance.
        engine.load()
    } catch (error: Throwable) {
        Log.e("DortanexRuntime", "Chargement TTS impossible", error)
    }
}
