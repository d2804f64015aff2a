/*
 * Describes which backend to call and checks that description before use. create always
 * normalizes, and validationError normalizes its own copy, so surrounding spaces or a trailing
 * slash never cause a rejection. The companion supplies per-type defaults, and the label extension
 * gives the name used in messages.
 */
package com.dortanex.core

data class LlmRuntimeConfig(
    val type: LlmProviderType,
    val baseUrl: String,
    val model: String,
    val temperature: Double = DEFAULT_TEMPERATURE,
    val apiKey: String? = null,
) {
    /** Seuls Ollama et le mode local n'exigent aucune clé. */
    val requiresApiKey: Boolean get() =
        type != LlmProviderType.OLLAMA && type != LlmProviderType.LOCAL

    fun normalized(): LlmRuntimeConfig {
        return copy(
            baseUrl = baseUrl.trim().trimEnd('/'),
            model = model.trim(),
            apiKey = apiKey?.trim().orEmpty().ifEmpty { null },
        )
    }

    /** Retourne le premier problème à afficher, ou `null` si la configuration est exploitable. */
    fun validationError(): String? {
        val normalizedConfig = normalized()
        // Local mode stops after the model check, so its URL, key and temperature are never
        // validated.
        if (normalizedConfig.type == LlmProviderType.LOCAL) {
            return if (normalizedConfig.model.isEmpty()) "Aucun modèle local choisi" else null
        }

        // Checks run in a fixed order and the first failure wins, so an empty URL is reported
        // before a missing model or key.
        if (normalizedConfig.baseUrl.isEmpty()) return "L'URL de base est vide"
        if (!normalizedConfig.baseUrl.startsWith("http://") &&
            !normalizedConfig.baseUrl.startsWith("https://")
        ) {
            return "L'URL de base doit commencer par http:// ou https://"
        }
        // Un backend distant exige HTTPS (le trafic clair exposerait la clé).
        if (normalizedConfig.type != LlmProviderType.OLLAMA &&
            normalizedConfig.baseUrl.startsWith("http://")
        ) {
            return "Le mode API distante exige HTTPS : la clé API ne doit pas circuler en clair"
        }
        if (normalizedConfig.model.isEmpty()) return "L'identifiant du modèle est vide"
        // Only OpenRouter and NVIDIA reach this check with requiresApiKey true, since local
        // returned earlier and Ollama needs no key.
        if (normalizedConfig.requiresApiKey && normalizedConfig.apiKey.isNullOrEmpty()) {
            return "Une clé API est requise pour ${type.label}"
        }
        // Both bounds are inclusive: 2.0 passes, while 2.01 and -0.1 fail. NaN also fails, because
        // it lies in no range.
        if (normalizedConfig.temperature !in 0.0..2.0) {
            return "La température doit être comprise entre 0.0 et 2.0"
        }
        return null
    }

    companion object {
        const val DEFAULT_TEMPERATURE = 0.7

        /** `10.0.2.2` est l'alias fixe par lequel l'émulateur joint la machine hôte. */
        const val EMULATOR_HOST_ALIAS = "10.0.2.2"

        /**
         * Gives the URL that create uses when the caller passes none. The empty local value is
         * never checked, since validation returns early for local.
         */
        fun defaultBaseUrl(type: LlmProviderType): String = when (type) {
            LlmProviderType.OLLAMA -> "http://$EMULATOR_HOST_ALIAS:11434"
            LlmProviderType.OPENROUTER -> "https://openrouter.ai/api/v1"
            LlmProviderType.NVIDIA -> "https://integrate.api.nvidia.com/v1"
            LlmProviderType.LOCAL -> "" // le runtime embarqué n'a pas d'URL
        }

        fun defaultModel(type: LlmProviderType): String = when (type) {
            LlmProviderType.OLLAMA -> LlmSettings.DEFAULT_MODEL
            LlmProviderType.OPENROUTER -> "nvidia/nemotron-3.5-lightning:free"
            LlmProviderType.NVIDIA -> "meta/llama-3.3-70b-instruct"
            LlmProviderType.LOCAL -> LocalModels.DEFAULT.id
        }

        /** Modèles proposés pour OpenRouter. */
        private val OPENROUTER_MODELS = listOf(
            "nvidia/nemotron-3.5-lightning:free",
            "nvidia/nemotron-3-ultra-550b-a55b:free",
            "nvidia/nemotron-3-super-120b-a12b:free",
            "nvidia/nemotron-3-embed-1b:free",
            "google/gemma-4-26b-a4b-it:free",
            "google/gemma-4-31b-it:free",
            "thinkingmachines/inkling-small:free",
            "inception/mercury-2.5",
            "nex-agi/nex-n2.5-mini",
            "liquid/lfm-2.5-2.6b:free",
            "qwen/qwen3.7-flash",
            "mistralai/ministral-3b-2512",
            "mistralai/mistral-small-24b-instruct-2501",
        )

        fun suggestedModels(type: LlmProviderType): List<String> = when (type) {
            LlmProviderType.OLLAMA -> emptyList()
            LlmProviderType.OPENROUTER -> OPENROUTER_MODELS
            LlmProviderType.NVIDIA -> listOf("meta/llama-3.3-70b-instruct")
            LlmProviderType.LOCAL -> LocalModels.ALL.map { it.id }
        }

        /**
         * Builds a config from per-type defaults and returns it already normalized, so a later
         * normalized call changes nothing.
         */
        fun create(
            type: LlmProviderType,
            baseUrl: String = defaultBaseUrl(type),
            model: String = defaultModel(type),
            temperature: Double = DEFAULT_TEMPERATURE,
            apiKey: String? = null,
        ): LlmRuntimeConfig {
            return LlmRuntimeConfig(
                type = type,
                baseUrl = baseUrl,
                model = model,
                temperature = temperature,
                apiKey = apiKey,
            ).normalized()
        }
    }
}

/**
 * Display name for each type, also inserted into the missing-key message.
 */
val LlmProviderType.label: String
    get() = when (this) {
        LlmProviderType.OLLAMA -> "Ollama (local ou LAN)"
        LlmProviderType.OPENROUTER -> "OpenRouter"
        LlmProviderType.NVIDIA -> "NVIDIA AI API"
        LlmProviderType.LOCAL -> "IA locale (dans le téléphone)"
    }
