package com.dortanex.android.llm

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.util.Log
import com.dortanex.core.LlmException
import com.dortanex.core.LocalGenerationOptions
import com.dortanex.core.LocalLlmEngine
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Chargement, fil dédié et cycle de vie du moteur llama.cpp ([LocalLlmEngine]).
 *
 * Toutes les opérations passent par un dispatcher mono-thread. Le préfixe de conversation est mis en cache
 * sur disque pour éviter de le recalculer à chaque chargement.
 */
class LlamaCppEngine(
    context: Context,
    private val modelFile: () -> File?,
) : LocalLlmEngine, Closeable {

    companion object {
        private const val TAG = "DortanexLlm"
        private const val BATCH_SIZE = 256
        /** Taille de contexte adaptée à la RAM. */
        fun chooseContextSize(context: Context): Int {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // totalMem in bytes divided by 2^30 gives GiB. Example: 5.6 GiB gives 12_288 tokens,
            // and 4 GiB gives 8_192.
            val ramGb = info.totalMem / 1_073_741_824.0
            return when {
                am.isLowRamDevice || ramGb < 5.5 -> 8_192
                ramGb < 7.5 -> 12_288
                else -> 16_384
            }
        }

        /** Nombre de threads de génération ≈ cœurs « performance » (fréquence max au-dessus du minimum). */
        fun performanceCoreCount(): Int {
            val freqs = (0 until Runtime.getRuntime().availableProcessors()).mapNotNull { core ->
                runCatching { File("/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_max_freq").readText().trim().toLong() }.getOrNull()
            }
            // At least two distinct max frequencies are needed. Example: four cores at 1.8 GHz and
            // four at 2.4 GHz count 4. Equal or unreadable frequencies fall back to half the
            // cores.
            val big = if (freqs.isNotEmpty() && freqs.distinct().size >= 2) {
                val min = freqs.min()
                freqs.count { it > min }
            } else {
                Runtime.getRuntime().availableProcessors() / 2
            }
            // Example: a 2-core device gives 1, which is raised to 2. Twelve big cores are capped
            // at 6.
            return big.coerceIn(2, 6)
        }

        @Volatile
        private var backendsReady = false
    }

    private val appContext = context.applicationContext
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dortanex-llm").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    private val _state = MutableStateFlow<LocalEngineState>(LocalEngineState.Unloaded)
    val state: StateFlow<LocalEngineState> = _state.asStateFlow()

    val contextSize: Int = chooseContextSize(appContext)
    private val threads: Int = performanceCoreCount()

    @Volatile private var handle: Long = 0L
    @Volatile private var busy = false
    private var loadedPath: String? = null

    /**
     * Protège les lectures/écritures de [handle] faites hors du fil du moteur ([cancel], [countTokens]) :
     * sans lui, [cancel] pourrait frapper un pointeur déjà libéré par [freeOnThread].
     */
    private val handleLock = Any()

    override suspend fun generate(
        messagesJson: String,
        toolsJson: String,
        options: LocalGenerationOptions,
        onText: (String) -> Boolean,
    ): String = withContext(dispatcher) {
        val h = ensureLoaded()
        // busy is cleared in finally, even when the native call throws or returns null.
        busy = true
        try {
            val raw = LlamaNative.nativeGenerate(
                handle = h,
                messagesJson = messagesJson.toByteArray(charset = Charsets.UTF_8),
                toolsJson = toolsJson.toByteArray(charset = Charsets.UTF_8),
                maxTokens = options.maxTokens,
                temperature = options.temperature.toFloat(),
                topK = options.topK,
                topP = options.topP.toFloat(),
                repeatPenalty = options.repeatPenalty.toFloat(),
                sink = { bytes -> onText(String(bytes, Charsets.UTF_8)) },
            ) ?: throw LlmException(message = "L'IA locale n'a rien renvoyé")
            String(raw, Charsets.UTF_8)
        } finally {
            busy = false
        }
    }

    override suspend fun warmup(messagesJson: String, toolsJson: String) {
        withContext(dispatcher) {
            // A load failure is dropped here. ensureLoaded has already set the Failed state.
            val h = runCatching { ensureLoaded() }.getOrElse { return@withContext } // sera signalé au prochain message
            // ensureLoaded has already run, so loadedPath is set and becomes part of the cache
            // key.
            val cacheFile = prefixCacheFile(messagesJson, toolsJson)
            _state.value = LocalEngineState.Warming(firstTime = !cacheFile.isFile)
            busy = true
            try {
                val result = LlamaNative.nativeWarmup(
                    handle = h,
                    messagesJson = messagesJson.toByteArray(charset = Charsets.UTF_8),
                    toolsJson = toolsJson.toByteArray(charset = Charsets.UTF_8),
                    cachePath = cacheFile.absolutePath,
                )
                // The result is parsed as JSON only for logging. Unparseable output throws and
                // ends up in the warning branch below.
                Log.i(TAG, "warmup: ${result?.let { JSONObject(String(it, Charsets.UTF_8)) } ?: "null"}")
                // Pruning only follows a successful warmup. A failed warmup leaves the existing
                // cache files untouched.
                pruneCacheFiles(keep = cacheFile)
            } catch (e: Throwable) {
                Log.w(TAG, "warmup impossible", e) // non bloquant
            } finally {
                busy = false
                // State always returns to Ready, even when warmup failed.
                _state.value = LocalEngineState.Ready(info())
            }
        }
    }

    override fun cancel() {
        // Lit [handle] sous [handleLock] : ne frappe jamais un pointeur déjà libéré par [freeOnThread].
        synchronized(handleLock) { if (handle != 0L) LlamaNative.nativeCancel(handle) }
    }

    override fun countTokens(text: String): Int = synchronized(handleLock) {
        if (handle == 0L) -1
        else LlamaNative.nativeCountTokens(handle, text.toByteArray(Charsets.UTF_8))
    } // -1 : modèle pas chargé

    suspend fun resetConversation() {
        withContext(dispatcher) {
            if (handle != 0L) LlamaNative.nativeResetCache(handle)
        }
    }

    /** Libère le modèle tout de suite. */
    suspend fun unload() {
        withContext(dispatcher) { freeOnThread() }
    }

    /** Pression mémoire : on garde le modèle, mais on journalise. */
    fun onTrimMemory(level: Int) {
        // Nothing is freed here, whatever the level.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.w(TAG, "Pression mémoire ($level) : modèle conservé (service premier plan actif)")
        }
    }

    /** Libère le modèle sur le fil du moteur, puis ferme ce dernier. */
    override fun close() {
        // The free is queued behind any work already on the engine thread. Closing the dispatcher
        // still lets queued tasks run, so the native model is released on its own thread before
        // that thread ends.
        dispatcher.dispatch(EmptyCoroutineContext) { freeOnThread() }
        dispatcher.close()
    }

    // -- interne ----------------------------------------------------------------------------------

    private fun ensureLoaded(): Long {
        val file = modelFile()
            ?: throw LlmException(message = "Modèle local absent : télécharge-le dans Réglages › IA locale.")
        if (!LlamaNative.isAvailable) {
            throw LlmException(message = "L'IA locale n'est pas disponible sur ce téléphone (processeur 32 bits).")
        }
        // Reuse only happens for the same absolute path. Pointing at a different file frees the
        // loaded model and loads the new one.
        if (handle != 0L && loadedPath == file.absolutePath) return handle

        // Any previous model is released before the new load, so two models are never held in
        // memory at once.
        freeOnThread()
        _state.value = LocalEngineState.Loading
        try {
            initBackendsOnce()
            val loaded = LlamaNative.nativeLoad(file.absolutePath, contextSize, BATCH_SIZE, threads)
            // The handle is published under the lock so that cancel and countTokens never see a
            // pointer whose free has already started.
            synchronized(handleLock) { handle = loaded }
            loadedPath = file.absolutePath
            _state.value = LocalEngineState.Ready(info())
            return loaded
        } catch (e: OutOfMemoryError) {
            _state.value = LocalEngineState.Failed(message = "Mémoire insuffisante : ferme d'autres applications.")
            throw LlmException(message = "Mémoire insuffisante pour charger l'IA locale. Ferme d'autres applications puis réessaie.")
        } catch (e: Exception) {
            _state.value = LocalEngineState.Failed(message = e.message ?: "chargement impossible")
            throw LlmException(message = "Le modèle local n'a pas pu être chargé : ${e.message}")
        }
    }

    private fun freeOnThread() {
        // Détache le pointeur sous verrou (un `cancel` concurrent ne le frappera plus), puis libère hors verrou.
        val toFree = synchronized(handleLock) { val h = handle; handle = 0L; h }
        if (toFree != 0L) {
            LlamaNative.nativeFree(toFree)
            loadedPath = null
            _state.value = LocalEngineState.Unloaded
        }
    }

    private fun info(): String = if (handle != 0L) LlamaNative.nativeInfo(handle) ?: "" else ""

    // -- préfixe de conversation ------------------------------------------------------------------

    /**
     * Fichier de cache pour ce préfixe. Le nom inclut tout ce dont dépend l'état sérialisé : le chemin du
     * modèle chargé, la taille de contexte, les messages et la config d'outils exacts.
     */
    private fun prefixCacheFile(messagesJson: String, toolsJson: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
        listOf(loadedPath.orEmpty(), contextSize.toString(), messagesJson, toolsJson).forEach { part ->
            digest.update(part.toByteArray(Charsets.UTF_8))
            digest.update(0.toByte()) // séparateur : pas de collision par concaténation
        }
        // 24 hex characters keep 96 bits of the SHA-256.
        val name = digest.digest().joinToString("") { "%02x".format(it) }.take(24)
        return File(cacheDir(), "$name.state")
    }

    /** Conserve [keep] et l'empreinte précédente la plus récente ; supprime les autres. */
    private fun pruneCacheFiles(keep: File) {
        // This keeps the newest file other than keep and deletes the rest, so at most two state
        // files remain. A null listing (unreadable directory) deletes nothing.
        cacheDir().listFiles { f -> f.extension == "state" && f != keep }
            ?.sortedByDescending { it.lastModified() }?.drop(1)
            ?.forEach { it.delete() }
        // Touching keep makes it the newest file, so it survives the next prune as the "previous"
        // fingerprint.
        keep.setLastModified(System.currentTimeMillis())
    }

    private fun cacheDir(): File = File(appContext.cacheDir, "llm-prefix").apply { mkdirs() }

    private fun initBackendsOnce() {
        // The flag is set only after init returns. An init that throws is retried on the next
        // load.
        if (!backendsReady) {
            LlamaNative.nativeInitBackends(appContext.applicationInfo.nativeLibraryDir)
            backendsReady = true
        }
    }
}
