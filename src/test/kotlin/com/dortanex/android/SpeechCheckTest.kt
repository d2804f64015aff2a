/*
 * Drives speech features of DortanexRuntime under Robolectric: reading text aloud, the
 * speech-recognition check on a stored or recorded sample, and copying bundled models out of the
 * APK's assets at start. Audio passes through PhoneAudio and ShadowAudioTrack, and the sherpa-onnx
 * OfflineTts and OfflineRecognizer classes produce the sound and read it back. place, spokenWav
 * and appWithAssets lay out model files, a sample recording and an asset package before the
 * runtime uses them.
 */
package com.dortanex.android

import android.app.Application
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.speech.SttBackend
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.start.PhoneAudio
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** The speech-recognition check and the bundled models' installation, through the runtime. */
@RunWith(RobolectricTestRunner::class)
class SpeechCheckTest {
    /**
     * Shared by every runtime built in a test, so files one runtime leaves in filesDir are visible
     * to the next.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keyStore() {
        FakeAndroidKeyStore.install()
    }

    /** Files where an installed bundle leaves them (the engine's stand-in only checks they exist). */
    private fun place(vararg paths: String) = paths.forEach { File(app.filesDir, "models/$it").apply { parentFile!!.mkdirs() }.writeText("x") }

    /** [text] spoken by the stand-in's synthesiser, as a 16-bit PCM WAV. */
    private fun spokenWav(text: String): ByteArray {
        // Synthesises with a default config; the result carries float samples and their sample
        // rate.
        val audio = OfflineTts(OfflineTtsConfig()).generate(text)
        // Two bytes per sample, in the little-endian order that WAV data uses.
        val data = ByteBuffer.allocate(audio.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Scales each float sample to a signed 16-bit value.
        audio.samples.forEach { data.putShort((it * 32767).toInt().toShort()) }
        // The header comes first, built for the data's byte count and the synthesis rate, followed
        // by the samples.
        return wavHeader(data.capacity(), audio.sampleRate) + data.array()
    }

    @Test
    fun readingAloudPlaysAndANewerReadingOrAStopEndsTheOlder() {
        PhoneAudio.install()
        PhoneAudio.placeSpeechModels(app)
        val played = ByteArrayOutputStream()
        // Collects every byte written to any AudioTrack; the writes are synchronized on played
        // because they may come from another thread.
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }
        ShadowAudioTrack.addAudioDataListener(speaker)
        val runtime = DortanexRuntime(app)
        runtime.speakText("Le Rhone traverse Lyon puis la Camargue.")
        // Waits until part of the first sentence has played, so that the second reading interrupts
        // it partway through.
        awaitUntil { PhoneAudio.playedMs.get() > 300 }
        runtime.speakText("**Bravo**")
        // The newer reading is flagged as under way as soon as the call returns.
        assertTrue(runtime.reading)
        awaitUntil { !runtime.reading }
        // What the speaker played, read back by the engine stand-in: the first reading cut short, then the second.
        val bytes = synchronized(played) { ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.nativeOrder()) }
        // Two bytes per 16-bit sample, scaled back to floats for the recognizer.
        val samples = FloatArray(bytes.capacity() / 2) { bytes.getShort(it * 2) / 32768f }
        val heard = OfflineRecognizer(OfflineRecognizerConfig()).run { createStream().also { it.acceptWaveform(samples, 22050); decode(it) }.let { getResult(it).text } }
        // The opening of the first sentence was heard and its end cut off. The second reading ends
        // on the bare word, its asterisks not spoken.
        assertTrue(heard, heard.startsWith("Le ") && heard.endsWith("Bravo") && "Camargue" !in heard)
        // With the listener removed, the third reading is measured by playedMs alone.
        ShadowAudioTrack.removeAudioDataListener(speaker)
        val before = PhoneAudio.playedMs.get()
        runtime.speakText("Une lecture que l'on arrete.")
        awaitUntil { PhoneAudio.playedMs.get() > before + 500 }
        runtime.stopReading()
        // Gives the stop time to take effect before the played time is sampled.
        Thread.sleep(100)
        val atStop = PhoneAudio.playedMs.get()
        Thread.sleep(300)
        // An unchanged value after 300 ms more shows that playback has stopped.
        assertEquals(atStop, PhoneAudio.playedMs.get())
        assertFalse(runtime.reading)
    }

    @Test
    fun checkTranscribesTheSampleAndReportsItsWordErrorRate() {
        // The FastConformer bundle's files, each holding a single x.
        place("vad/silero_vad.onnx", "fastconformer-ctc-fr/model.int8.onnx", "fastconformer-ctc-fr/tokens.txt")
        val runtime = DortanexRuntime(app)
        File(app.filesDir, "stt-check").mkdirs()
        // The sample says Bonjour le monde, while sample.txt, the reference, reads Bonjour tout le
        // monde.
        runtime.sttSample.wav.writeBytes(spokenWav("Bonjour le monde"))
        File(app.filesDir, "stt-check/sample.txt").writeText("Bonjour tout le monde\n")
        runtime.runSttCheck(SttBackend.FAST_CONFORMER_CTC.label)
        awaitUntil { runtime.sttReport != null && !runtime.sttChecking }
        val report = runtime.sttReport!!
        assertEquals("sample.wav", report.file)
        assertEquals("Bonjour le monde", report.transcription.text)
        assertEquals(1, report.wordErrorRate!!.deletions)
        // One deleted word out of the reference's four gives 1 / 4 = 25 percent.
        assertEquals(25f, report.wordErrorRate!!.percent, 0.01f)
        assertTrue(report.durationSeconds > 1f)
        // The other bundle has none of its files: the check says which.
        runtime.runSttCheck(SttBackend.QWEN3_ASR.label)
        awaitUntil { runtime.sttCheckState is SttState.Missing }
        // Missing lists the Qwen3 bundle's files in this order, since none of them were placed.
        assertEquals(listOf("conv_frontend.onnx", "encoder.int8.onnx", "decoder.int8.onnx", "vocab.json", "merges.txt", "tokenizer_config.json"),
            (runtime.sttCheckState as SttState.Missing).files)
    }

    @Test
    fun sampleRecordedFromTheMicrophoneIsTranscribed() {
        PhoneAudio.install()
        place("vad/silero_vad.onnx", "fastconformer-ctc-fr/model.int8.onnx", "fastconformer-ctc-fr/tokens.txt")
        val runtime = DortanexRuntime(app)
        // Recording starts before PhoneAudio feeds the word, so the whole word is captured.
        runtime.recordSttSample()
        PhoneAudio.say("Bonjour")
        awaitUntil { PhoneAudio.heardAll() }
        runtime.stopSttSample()
        // The sample file is still being written after stop returns, so its length is polled.
        awaitUntil { runtime.sttSample.wav.length() > 44 }
        runtime.runSttCheck(SttBackend.FAST_CONFORMER_CTC.label)
        awaitUntil { runtime.sttReport != null && !runtime.sttChecking }
        assertEquals("Bonjour", runtime.sttReport!!.transcription.text)
        // No reference text was written in this test, and the report gives no error rate.
        assertNull(runtime.sttReport!!.wordErrorRate)
    }

    /** The app with an APK whose assets are [assets] (path to content). */
    private fun appWithAssets(assets: Map<String, String>): ContextWrapper {
        // A plain zip with assets/ entries is enough for AssetManager to read it as a package.
        val apk = File.createTempFile("bundled", ".apk")
        ZipOutputStream(FileOutputStream(apk)).use { zip ->
            assets.forEach { (path, content) -> zip.putNextEntry(ZipEntry("assets/$path")); zip.write(content.toByteArray()); zip.closeEntry() }
        }
        @Suppress("DEPRECATION")
        val manager = AssetManager::class.java.getDeclaredConstructor().newInstance().apply { addAssetPath(apk.path) }
        return object : ContextWrapper(app) {
            /**
             * Only the assets differ; every other call goes to the real application, so copies
             * still land in its filesDir.
             */
            override fun getAssets(): AssetManager = manager
        }
    }

    @Test
    fun bundledModelsAreCopiedAtStartThenLeftWhenInPlace() {
        // Each manifest line gives a path under models/ and its expected size in bytes, separated
        // by a tab.
        val apk = appWithAssets(mapOf(
            "dortanex-models.manifest" to "vad/silero_vad.onnx\t5\nfastconformer-ctc-fr/tokens.txt\t3\n",
            "models/vad/silero_vad.onnx" to "siler", "models/fastconformer-ctc-fr/tokens.txt" to "a b",
        ))
        // The last file is in place already: it is skipped, and the installation still finishes.
        File(app.filesDir, "models/fastconformer-ctc-fr").mkdirs()
        // Same content as the asset, so its size already matches the manifest's 3 bytes.
        File(app.filesDir, "models/fastconformer-ctc-fr/tokens.txt").writeText("a b")
        val runtime = DortanexRuntime(apk)
        awaitUntil { runtime.installProgress?.isFinished == true }
        assertEquals("siler", File(app.filesDir, "models/vad/silero_vad.onnx").readText())
        // The manifest sizes add up to 5 + 3 = 8 bytes, and the skipped file plus the copied one
        // together account for that total.
        assertEquals(8L, runtime.installProgress!!.doneBytes + runtime.installProgress!!.copiedBytes)
        // Up to date: the next start copies nothing.
        val again = DortanexRuntime(apk)
        // Waits for the check state to leave Idle before reading installProgress.
        awaitUntil { again.sttCheckState != SttState.Idle }
        // Nothing needed copying, so no progress is reported.
        assertNull(again.installProgress)
    }

    @Test
    fun aCopyOfTheWrongSizeFailsOnItsFileAndLeavesNothing() {
        // The manifest expects 10 bytes, but the asset holds only 5.
        val apk = appWithAssets(mapOf("dortanex-models.manifest" to "vad/silero_vad.onnx\t10\n", "models/vad/silero_vad.onnx" to "short"))
        val runtime = DortanexRuntime(apk)
        awaitUntil { runtime.installProgress?.error != null }
        // The error names the file that failed.
        assertEquals("vad/silero_vad.onnx", runtime.installProgress!!.error)
        assertFalse(runtime.installProgress!!.isFinished)
        // The models/vad folder exists but is empty, so no partial copy remains.
        assertEquals(emptyList<String>(), File(app.filesDir, "models/vad").list()!!.toList())
    }
}
