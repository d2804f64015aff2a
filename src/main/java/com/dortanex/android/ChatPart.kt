package com.dortanex.android

/**
 * Une part d'une réponse : texte ou image.
 */
private sealed class ChatPart {
    /**
     * Sealed, so a when over parts must cover both Texte and Imagee.
     */
    data class Texte(val text: String) : ChatPart()
    data class Imagee(val alt: String, val url: String) : ChatPart()
}
