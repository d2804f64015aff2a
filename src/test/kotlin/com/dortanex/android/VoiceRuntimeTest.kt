/*
 * Drives spoken dialogue turns end to end under Robolectric. A local HttpServer plays an Ollama
 * chat endpoint that streams its answer one word per JSON line, and a DortanexRuntime is pointed
 * at it and set listening. Phrases said through PhoneAudio must then come back as the runtime's
 * transcript, response and played audio. runtimeAnswering records every request body in questions,
 * so assertions can read the history sent to the model. Two further tests check the microphone
 * with its model files gone and drive the voice activity detector directly.
 */
package com.dortanex.android

import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.speech.SherpaVoiceActivityDetector
import com.dortanex.android.speech.SttModelStore
import com.dortanex.core.DialogueState
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.start.PhoneAudio
import com.dortanex.stubs.FakeAndroidKeyStore
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Spoken turns through the runtime: the microphone's signal in, the transcript and the answer out, the answer played. */
@RunWith(RobolectricTestRunner::class)
class VoiceRuntimeTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var server: HttpServer? = null
    private var active: DortanexRuntime? = null
    /**
     * Raw request bodies in arrival order; copy-on-write because the server's handler threads
     * append while the test thread reads.
     */
    private val questions = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        PhoneAudio.install()
        PhoneAudio.placeSpeechModels(context)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        // The next test's microphone is heard by its own runtime only.
        active?.toggleListening()
    }

    /** An Ollama server answering each question with [answer] of it, word by word, [delayMs] apart. */
    private fun runtimeAnswering(delayMs: Long, answer: (String) -> String): DortanexRuntime {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/chat") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString().also { questions += it }
                // Takes the content of the message that closes the messages array, the latest
                // turn: a body ending in "content":"Compte"}] gives the question Compte.
                val question = Regex("\"content\":\"([^\"]*)\"}]").find(body)!!.groupValues[1]
                // Length 0 selects chunked transfer, so each word's line can reach the client
                // before the next one is written.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { out ->
                    for (word in answer(question).split(" ")) {
                        // One JSON line per word; each word is followed by a space and a newline
                        // byte (10), which is why the tests trim the response.
                        out.write("""{"message":{"role":"assistant","content":"$word "},"done":false}""".toByteArray() + 10)
                        out.flush()
                        Thread.sleep(delayMs)
                    }
                    out.write("""{"message":{"role":"assistant","content":""},"done":true}""".toByteArray() + 10)
                }
            }
            // The default executor would run every exchange on the dispatcher thread, so an
            // interrupting request could not be handled while an answer is still streaming.
            executor = Executors.newCachedThreadPool()
            start()
        }
        server = http
        return DortanexRuntime(context).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://127.0.0.1:${http.address.port}", "qwen"))
            toggleListening()
            // Listening starts asynchronously, so no phrase is said before the flag is up.
            awaitUntil { listening }
            active = this
        }
    }

    @Test
    fun spokenQuestionIsTranscribedAnsweredAndPlayed() {
        val runtime = runtimeAnswering(0) { "Vous avez dit : $it" }
        PhoneAudio.say("Quel temps fait-il à Lyon ?")
        awaitUntil { runtime.status.state == DialogueState.LISTENING && runtime.status.response.isNotEmpty() }
        assertEquals("Quel temps fait-il à Lyon ?", runtime.status.transcript)
        assertEquals("Vous avez dit : Quel temps fait-il à Lyon ?", runtime.status.response.trim())
        // The answer's tones, at the stand-in's 22050 Hz, reach the speaker.
        val spokenMs = OfflineTts(OfflineTtsConfig()).generate("Vous avez dit : Quel temps fait-il à Lyon ?").samples.size * 1000L / 22050
        // Playback is checked by duration: 44 100 generated samples give 44 100 × 1000 / 22 050 =
        // 2000 ms, and the test waits until at least that much has played.
        awaitUntil { PhoneAudio.playedMs.get() >= spokenMs }
    }

    @Test
    fun speakingWhileTheAnswerRunsInterruptsIt() {
        // 150 ms between words leaves time to say Stop after deux and before douze; only the
        // question Stop gets the short answer.
        val runtime = runtimeAnswering(150) { if (it == "Stop") "Bien." else "un deux trois quatre cinq six sept huit neuf dix onze douze" }
        PhoneAudio.say("Compte")
        awaitUntil { runtime.status.response.contains("deux") }
        PhoneAudio.say("Stop")
        awaitUntil { runtime.status.transcript == "Stop" && runtime.status.state == DialogueState.LISTENING }
        assertEquals("Bien.", runtime.status.response.trim())
        // The first answer stays in the dialogue's history as far as it had come.
        assertTrue(questions[1], questions[1].contains("un deux") && !questions[1].contains("douze"))
    }

    @Test
    fun withoutTheModelsTheMicSaysWhichFilesAreMissing() {
        java.io.File(context.filesDir, "models").deleteRecursively()
        val runtime = DortanexRuntime(context)
        runtime.toggleListening()
        awaitUntil { runtime.sttState is SttState.Missing }
        assertEquals(listOf("model.int8.onnx", "tokens.txt", "silero_vad.onnx"), (runtime.sttState as SttState.Missing).files)
        assertTrue(!runtime.listening)
    }

    @Test
    fun detectorCutsAnUtteranceOnlyAfterTheSilence() {
        val detector = SherpaVoiceActivityDetector(SttModelStore.bundles(context).first().vad).apply { load() }
        // About 10 000 samples of tones, then 0.5 s of silence: the utterance is still open.
        val speech = OfflineTts(OfflineTtsConfig()).generate("Bonjour").samples
        assertEquals(0, detector.push(speech).size + detector.push(FloatArray(8_000)).size)
        // Past 0.6 s of silence it is cut, without the silence.
        val utterances = detector.push(FloatArray(4_000))
        assertEquals(1, utterances.size)
        // The cut utterance may differ from the spoken samples by up to 512 either way: for 10 000
        // samples its length must fall in 9 488..10 512.
        assertTrue(utterances[0].size in speech.size - 512..speech.size + 512)
    }
}
