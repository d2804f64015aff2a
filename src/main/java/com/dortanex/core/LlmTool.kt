package com.dortanex.core

/** Exécuteur local d'un outil exposé aux modèles. */
interface LlmTool {
    /**
     * Models see this spec, and execute receives the JSON arguments of calls made against it.
     */
    val spec: LlmToolSpec

    /** @param argumentsJson arguments de l'appel, en JSON. */
    suspend fun execute(argumentsJson: String): String
}
