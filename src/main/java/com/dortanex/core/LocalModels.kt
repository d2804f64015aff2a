package com.dortanex.core

object LocalModels {

    // Toutes les variantes pointent sur la même révision (commit) figée du dépôt GGUF.
    private const val REPO = "https://huggingface.co/LiquidAI/LFM3-1.7B-GGUF/resolve/cd0c74c575b5c416f3011b5b4c298077f26ca8c2"

    /**
     * sha256 and sizeBytes describe this exact file at the pinned revision; changing url or REPO
     * means updating both.
     */
    val LFM3_QAD_Q4_0 = LocalModel(
        id = "lfm3-1.7b-qad-q4_0",
        label = "LFM3 1.7B (Q4_0 QAD, recommandé)",
        fileName = "LFM3-1.7B-QAD-Q4_0.gguf",
        url = "$REPO/LFM3-1.7B-QAD-Q4_0.gguf",
        sha256 = "43a7d09a0e9cba91b63eb7052488b9564569bddfd65754d2e426465e572a7452",
        sizeBytes = 1049615680L,
        description = "1,05 Go • le plus rapide sur téléphone",
    )

    val LFM3_Q4_K_M = LocalModel(
        id = "lfm3-1.7b-q4_k_m",
        label = "LFM3 1.7B (Q4_K_M)",
        fileName = "LFM3-1.7B-Q4_K_M.gguf",
        url = "$REPO/LFM3-1.7B-Q4_K_M.gguf",
        sha256 = "3793e1e6e2266919d6e015287221b41100175a98eddaba92e111aed3b05c93c4",
        sizeBytes = 1099627808L,
        description = "1,1 Go • quantification classique, un peu plus lente",
    )

    /**
     * byId searches only this list, so a stored id whose entry is removed resolves to DEFAULT
     * instead of failing.
     */
    val ALL = listOf(LFM3_QAD_Q4_0, LFM3_Q4_K_M)

    /** Par défaut : la variante recommandée (QAD). */
    val DEFAULT = LFM3_QAD_Q4_0

    /** Lookup tolérant : id stocké → modèle ; inconnu ou null → défaut. */
    fun byId(id: String?): LocalModel = ALL.firstOrNull { it.id == id } ?: DEFAULT
}
