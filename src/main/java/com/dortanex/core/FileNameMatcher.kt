package com.dortanex.core

import java.text.Normalizer
import java.util.Locale

/**
 * Retrouve, parmi les fichiers du projet, celui que désigne un nom approché :
 * faute de frappe du modèle, nom dicté (« patient paul lefort » pour
 * `Patient_Paul_Lefort.md`), casse, accents, dossier ou extension omis.
 */
object FileNameMatcher {

    /** Score from which a file is taken without asking. */
    private const val MATCH_SCORE = 0.75

    /** Score from which a file is offered as a suggestion. */
    private const val SUGGESTION_SCORE = 0.5

    /** Score given to a name contained in the other (« lefort » in « patient_paul_lefort »). */
    private const val CONTAINED_SCORE = 0.6

    private const val MAX_SUGGESTIONS = 5

    /** A trailing extension: a dot followed by 1 to 5 letters or digits. */
    private val EXTENSION = Regex("\\.([A-Za-z0-9]{1,5})$")

    /**
     * Le fichier le plus proche de [name], ou `null` si aucun n'est assez proche
     * ou si deux fichiers le sont autant (mieux vaut alors demander).
     */
    fun bestMatch(name: String, files: List<String>): String? {
        val ranked = rank(name, files)
        val best = ranked.firstOrNull() ?: return null
        if (best.second < MATCH_SCORE) return null
        // A tie with the runner-up is ambiguous: no guess.
        if (ranked.getOrNull(1)?.second == best.second) return null
        return best.first
    }

    /** Les fichiers assez proches de [name], du plus proche au moins proche. */
    fun suggestions(name: String, files: List<String>): List<String> =
        rank(name, files)
            .filter { it.second >= SUGGESTION_SCORE }
            .take(MAX_SUGGESTIONS)
            .map { it.first }

    /** Each file with its score against [name], best first. */
    private fun rank(name: String, files: List<String>): List<Pair<String, Double>> {
        // The extension counts only when the name gives one: « index.html » must not pick
        // index.css, while « patient paul lefort » has none to compare.
        val withExtension = EXTENSION.containsMatchIn(baseName(name))
        val wanted = key(name, withExtension)
        if (wanted.isEmpty()) return emptyList()
        // One entry per base name: the store may list the same file under its full path and
        // under its bare name (projet.md); the first listed is kept.
        return files
            .distinctBy { baseName(it).lowercase(Locale.ROOT) }
            .map { it to score(wanted, key(it, withExtension)) }
            .sortedByDescending { it.second }
    }

    private fun baseName(path: String): String = path.trim().substringAfterLast('/')

    /** Nom de base sans dossier (ni extension), en minuscules sans accents, lettres et chiffres seuls. */
    private fun key(path: String, withExtension: Boolean): String {
        val base = baseName(path).let { if (withExtension) it else it.replace(EXTENSION, "") }
        return Normalizer.normalize(base.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]"), "")
    }

    /** 1.0 for the same key, down to 0.0 for nothing in common. */
    private fun score(a: String, b: String): Double {
        if (b.isEmpty()) return 0.0
        val similarity = 1.0 - distance(a, b).toDouble() / maxOf(a.length, b.length)
        val shorter = if (a.length <= b.length) a else b
        val contained = shorter.length >= 3 && (a.contains(b) || b.contains(a))
        return if (contained) maxOf(similarity, CONTAINED_SCORE) else similarity
    }

    /** Edit distance counting a swap of two neighbouring letters as one edit. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
                }
            }
        }
        return d[a.length][b.length]
    }
}
