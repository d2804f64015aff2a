/*
 * Covers the on-device path. The first test answers a typed turn with the native engine from a
 * model file already in place. The second exercises LocalModelStore's download, with resume and
 * checksum rejection. For the first, the store sees the model as installed because the test
 * creates a full-size file and its hash marker, then points the runtime at the LOCAL provider. For
 * the second, the bytes come from a loopback server that honours byte ranges and records them.
 * awaitUntil drains the main looper between polls and reports the extra state lambda on timeout.
 */
package com.dortanex.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.LocalLlmService
import com.dortanex.android.llm.LocalModelStore
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.DialogueState
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalModels
import com.dortanex.stubs.FakeAndroidKeyStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The on-device model: a local turn on the native stand-in, and the model's download. */
@RunWith(RobolectricTestRunner::class)
class LocalModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun awaitUntil(state: () -> Any? = { null }, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached: ${state()}")
    }

    @Test
    fun localTurnAnswersWithTheModelInPlaceAndStartsTheService() {
        FakeAndroidKeyStore.install()
        // A phone gives the app the folder of its native libraries.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").substringBefore(File.pathSeparator)
        // The model file as a download leaves it: its full size, and the marker of its verified hash.
        val model = LocalModels.DEFAULT
        val file = LocalModelStore(app).file(model)
        // setLength gives the file the model's full size without writing any content.
        RandomAccessFile(file, "rw").use { it.setLength(model.sizeBytes) }
        File(file.parentFile, file.name + ".sha256").writeText(model.sha256)
        // The runtime built here takes its native library from the first folder of the JVM's
        // library path, set above, and finds the model file complete.
        val runtime = DortanexRuntime(app)
        // The local provider needs no base URL; the model is named by its id.
        runtime.saveLlmConfig(LlmRuntimeConfig(LlmProviderType.LOCAL, "", model.id))

        runtime.submitText("Bonjour")
        awaitUntil({ runtime.status to runtime.localEngineState }) { runtime.status.state == DialogueState.LISTENING }
        assertTrue(runtime.status.response, runtime.status.response.startsWith("Vous avez dit : « Bonjour »"))
        assertTrue(runtime.localEngineState is LocalEngineState.Ready)
        awaitUntil { runtime.localStats != null }
        // nextStartedService returns the next service started through the context, which must be
        // the local LLM service.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocalLlmService::class.java.name, started.component?.className)
    }

    /** Serves [bytes] at /model.gguf, honouring a Range header; returns the URL and the ranges asked. */
    private fun serve(bytes: ByteArray, ranges: MutableList<String?>): Pair<HttpServer, String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/model.gguf") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            // Only the open-ended form "bytes=N-" is parsed, where N is the offset to resume from;
            // without the header the whole file is sent.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // A range gets 206 with the remaining length, and no range gets 200 with the full
            // length; for example, from offset 100000 of 300000 the server sends 200000 bytes.
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (bytes.size - from).toLong())
            exchange.responseBody.use { it.write(bytes, from, bytes.size - from) }
        }
        server.start()
        return server to "http://127.0.0.1:${server.address.port}/model.gguf"
    }

    /**
     * The digest is lowercase hex, two digits per byte, which is the form compared against the
     * model's sha256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun downloadResumesAPartialFileAndARejectedChecksumLeavesNothing() {
        // 300,000 bytes of a repeating pattern, so a resume at the wrong offset would change the
        // content.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val ranges = mutableListOf<String?>()
        val (server, url) = serve(bytes, ranges)
        try {
            val store = LocalModelStore(app)
            val model = LocalModel("essai", "Essai", "essai.gguf", url, sha256(bytes), bytes.size.toLong(), "")
            // A partial download sits next to the model file, named after it with .part added.
            val part = File(store.file(model).parentFile, "essai.gguf.part")
            part.writeBytes(bytes.copyOf(100_000))
            assertTrue(runBlocking { store.downloadModel(model) }.isSuccess)
            // The download makes one request that resumes at 100000, the size of the part already
            // on disk.
            assertEquals(listOf("bytes=100000-"), ranges)
            assertTrue(store.isInstalled(model))
            assertTrue(store.file(model).readBytes().contentEquals(bytes))

            // This copy keeps the same bytes and URL under a new id and file name, but with an
            // expected checksum that the download rejects, as the asserts below show.
            val corrupt = model.copy(id = "faux", fileName = "faux.gguf", sha256 = "0".repeat(64))
            assertTrue(runBlocking { store.downloadModel(corrupt) }.isFailure)
            assertTrue(store.download.value is ModelDownloadState.Failed)
            assertFalse(store.isInstalled(corrupt))
            // A rejected download leaves no partial file to resume from.
            assertFalse(File(part.parentFile, "faux.gguf.part").exists())
        } finally {
            server.stop(0)
        }
    }
}
