// Stand-in for the sherpa-onnx speech engine (k2-fsa), which no registry here serves: not a
// speech model. Its "voice" is a plain code: every character is one short tone whose pitch names
// it (ToneCode), separated from the next by a short silence. OfflineTts writes text in that code,
// OfflineRecognizer reads it back, Vad cuts it from silence by its energy. Only the members that
// the app's speech files call are here; model files are checked to exist, never read.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** The code shared by the stand-in's synthesiser and recogniser. */
internal object ToneCode {
    /** Characters from U+0020 to U+024F (Latin, accents included); others are not spoken. */
    const val FIRST_CHAR = 0x20
    const val LAST_CHAR = 0x24F
    const val BASE_HZ = 400.0
    const val STEP_HZ = 10.0
    const val TONE_MS = 50
    const val GAP_MS = 15
    const val FADE_MS = 5
    const val AMPLITUDE = 0.5f

    fun frequency(c: Char): Double = BASE_HZ + STEP_HZ * (c.code - FIRST_CHAR)

    fun speakable(c: Char): Boolean = c.code in FIRST_CHAR..LAST_CHAR

    /** The signal of [text]: one faded tone per character, each followed by a silence. */
    fun encode(text: String, sampleRate: Int, speed: Float): FloatArray {
        val stretch = 1f / speed.coerceAtLeast(0.1f)
        val tone = (sampleRate * TONE_MS * stretch / 1000).toInt()
        val gap = (sampleRate * GAP_MS * stretch / 1000).toInt()
        val fade = sampleRate * FADE_MS / 1000
        val chars = text.filter(::speakable)
        val out = FloatArray(chars.length * (tone + gap))
        chars.forEachIndexed { n, c ->
            val w = 2 * PI * frequency(c) / sampleRate
            val start = n * (tone + gap)
            for (i in 0 until tone) {
                val edge = minOf(i, tone - 1 - i)
                val envelope = if (edge < fade) 0.5 - 0.5 * cos(PI * edge / fade) else 1.0
                out[start + i] = (AMPLITUDE * envelope * sin(w * i)).toFloat()
            }
        }
        return out
    }

    /** Reads [samples] back: each run of sound is one tone, named by its strongest pitch. */
    fun decode(samples: FloatArray, sampleRate: Int): String {
        if (sampleRate <= 0 || samples.isEmpty()) return ""
        val block = (sampleRate * FADE_MS / 1000).coerceAtLeast(1)
        val blocks = samples.size / block
        val level = FloatArray(blocks) { b -> (0 until block).maxOf { i -> kotlin.math.abs(samples[b * block + i]) } }
        val floor = (level.maxOrNull() ?: 0f) * 0.1f
        if (floor <= 0f) return ""
        val text = StringBuilder()
        var b = 0
        while (b < blocks) {
            if (level[b] <= floor) { b++; continue }
            val from = b
            while (b < blocks && level[b] > floor) b++
            // The run's outer blocks hold the fades: only its middle is measured.
            val start = (from + 1) * block
            val end = (b - 1) * block
            if (end - start >= block) text.append(strongest(samples, start, end, sampleRate))
        }
        return text.toString()
    }

    private fun strongest(samples: FloatArray, start: Int, end: Int, sampleRate: Int): Char {
        val n = end - start
        val x = DoubleArray(n) { i -> samples[start + i] * (0.5 - 0.5 * cos(2 * PI * i / (n - 1))) }
        var best = FIRST_CHAR
        var bestPower = -1.0
        for (code in FIRST_CHAR..LAST_CHAR) {
            val f = BASE_HZ + STEP_HZ * (code - FIRST_CHAR)
            if (f >= sampleRate / 2.0) break
            // Goertzel on a Hann-windowed run: the power of the signal at f.
            val coeff = 2 * cos(2 * PI * f / sampleRate)
            var s1 = 0.0
            var s2 = 0.0
            for (i in 0 until n) {
                val s = x[i] + coeff * s1 - s2
                s2 = s1
                s1 = s
            }
            val power = s1 * s1 + s2 * s2 - coeff * s1 * s2
            if (power > bestPower) { bestPower = power; best = code }
        }
        return best.toChar()
    }

    /** Fails as the engine does when a model file it is given is missing. */
    fun requireFiles(vararg paths: String) {
        for (path in paths) {
            if (path.isEmpty()) continue
            require(File(path).exists()) { "$path does not exist" }
        }
    }

    fun rms(samples: FloatArray): Float = sqrt(samples.sumOf { it.toDouble() * it } / samples.size.coerceAtLeast(1)).toFloat()
}
