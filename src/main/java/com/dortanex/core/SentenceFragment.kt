package com.dortanex.core

/** Un extrait prêt pour le synthétiseur, taggé de la pause voulue après sa lecture. */
data class SentenceFragment(val text: String, val endType: SentenceEndType)
