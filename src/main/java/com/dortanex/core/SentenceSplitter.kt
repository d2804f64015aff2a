package com.dortanex.core

/**
 * Assemble les tokens reçus en flux en phrases complètes, prêtes pour le synthétiseur vocal.
 * Usage prévu : alimenter le tampon par [push], transmettre les phrases renvoyées à la lecture
 * immédiatement, puis appeler [flush] en fin de génération pour lire ce qui reste.
 *
 * Une coupe n'a lieu qu'après une ponctuation de fin confirmée par une espace (les décimales
 * et les abréviations connues comme « M. » ne coupent donc pas), `:` `;` `,` donnent des
 * césures douces, et un extrait qui atteint la limite de taille est coupé à la dernière espace
 * avant cette limite.
 */
class SentenceSplitter(private val maxChars: Int = DEFAULT_MAX_CHARS) {

    /**
     * Holds text not yet returned; only a prefix is ever removed, by take.
     */
    private val pending = StringBuilder()

    /** `true` tant qu'une phrase inachevée attend la suite du flux. */
    val hasPendingText: Boolean get() = !pending.isBlank()

    /** Ajoute un fragment reçu du flux, rend les phrases désormais complètes. */
    fun push(token: String): List<SentenceFragment> {
        pending.append(token)
        return drain(force = false)
    }

    /** Rend la phrase encore incomplète en fin de génération (et vide le tampon). */
    fun flush(): List<SentenceFragment> = drain(force = true)

    /** Abandonne le tampon (annulation de la lecture en cours). */
    fun reset() {
        pending.setLength(0)
    }

    private fun drain(force: Boolean): List<SentenceFragment> {
        val result = mutableListOf<SentenceFragment>()
        // A whitespace-only tail stays in the buffer, even after flush.
        while (pending.isNotBlank()) {
            // Limite de sécurité : coupe à l'espace si possible, sans ponctuation
            // (enchaînement immédiat au suivant).
            if (pending.length >= maxChars) {
                // With maxChars 300 and the last space at index 280, the fragment is characters 0
                // to 279. The space stays at the head and is trimmed by the next take.
                val cut = forcedCut()
                if (cut > 0) {
                    result += take(cut, SentenceEndType.CUT)
                    continue
                }
            }
            // Without force, an unconfirmed end stops draining until more tokens arrive. With
            // force, the whole buffer goes out, typed by its last non-space character.
            val boundary = sentenceEnd() ?: if (force) {
                val last = pending.trim().lastOrNull()
                pending.length to
                    if (last != null && isTerminator(last)) endTypeOf(last) else SentenceEndType.CUT
            } else {
                null
            } ?: break // fin de phrase inconnue, on attend la suite
            val fragment = take(boundary.first, boundary.second)
            if (fragment.text.isNotBlank()) result += fragment
        }
        return result
    }

    /** Première fin de phrase confirmée : ponctuation de fin suivie d'une espace, hors cas
     * d'abréviation, de décimale ou de virgule incrustée dans un nombre. */
    private fun sentenceEnd(): Pair<Int, SentenceEndType>? {
        var i = 0
        while (i < pending.length) {
            val character = pending[i]
            if (!isTerminator(character)) {
                i++
                continue
            }
            var j = i + 1
            while (j < pending.length && pending[j] in CLOSING) j++ // fermants après la ponctuation
            if (j >= pending.length) return null // fin de phrase peut-être indécise, on attend
            if (!pending[j].isWhitespace()) {
                i = j
                continue
            }
            // The cut index is the whitespace, so closers such as » or ) stay with their sentence.
            if (boundaryConfirmed(character, i)) return j to endTypeOf(character)
            i = j
        }
        return null
    }

    /** `. ! ? …` = fin de phrase forte ; `: ; ,` = césure douce. */
    private fun endTypeOf(c: Char): SentenceEndType =
        when (c) {
            '.', '!', '?', '…' -> SentenceEndType.STRONG
            else -> SentenceEndType.SOFT
        }

    private fun boundaryConfirmed(terminator: Char, position: Int): Boolean = when (terminator) {
        ',' -> {
            // Une virgule entre deux chiffres (milliers, décimales) ne coupe pas ; partout
            // ailleurs elle donne une césure douce.
            val (before, after) = pending.getOrNull(position - 1) to pending.getOrNull(position + 1)
            !(before?.isDigit() == true && after?.isDigit() == true)
        }
        '.' -> {
            val before = pending.getOrNull(position - 1)
            // A digit before the point never cuts, so « en 2020. Puis » waits for a later
            // boundary, the size limit or flush.
            if (before?.isDigit() == true) {
                false // décimale
            } else {
                // Mot précédent (points internes compris, points finaux retirés) :
                val begin = (0 until position).lastOrNull { !pending[it].isLetter() && pending[it] != '.' }
                    ?.plus(1) ?: 0
                // For « etc... Ensuite » the last point is tested, and trimming the earlier points
                // gives the word "etc".
                val word = pending.substring(begin, position).trimEnd('.').lowercase()
                when {
                    // Matching is case-insensitive, so « M. » before a capital does not cut.
                    word in ABBREVIATIONS -> false // abréviation connue
                    else -> {
                        // Une minuscule après le point indique une abréviation inconnue
                        // (« av. réclamation ») ; majuscule, chiffre, guillemet ouvrant ou
                        // absence de caractère suivant valident la fin de phrase.
                        val next = (position + 1 until pending.length)
                            .firstOrNull { !pending[it].isWhitespace() }
                        val nextChar = next?.let { pending[it] }
                        // Only whitespace after the point counts as a confirmed end.
                        nextChar == null || nextChar.isUpperCase() || nextChar.isDigit() ||
                            nextChar in OPENING
                    }
                }
            }
        }
        else -> true
    }

    /** Dernier espace avant la limite, ou la limite nette à défaut. */
    private fun forcedCut(): Int {
        val window = pending.substring(0, maxChars)
        val space = window.lastIndexOf(' ')
        // A space at index 0 is ignored so the fragment is never empty.
        return if (space > 0) space else maxChars
    }

    private fun take(end: Int, type: SentenceEndType): SentenceFragment {
        val text = pending.substring(0, end).trim()
        pending.delete(0, end)
        return SentenceFragment(text, type)
    }

    companion object {
        const val DEFAULT_MAX_CHARS = 300
        private const val TERMINATORS = ".?!…:;,"
        private const val CLOSING = "\"'»)]{}"
        private const val OPENING = "\"«([{'"

        /** Abréviations (sans point final) dont le point ne termine pas la phrase. */
        private val ABBREVIATIONS = setOf(
            "etc", "cf", "m", "mme", "mlle", "dr", "pr", "av", "jr", "sr", "st", "nb", "fig",
            "vol", "cit", "ref", "dept", "bd", "e.g", "i.e", "j.-c", "a.-j.c", "min", "max",
            "moy", "resp", "tel", "tél", "adr",
        )

        private fun isTerminator(c: Char): Boolean = c in TERMINATORS
    }
}
