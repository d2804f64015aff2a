package com.dortanex.core.notes

import java.text.Normalizer

/**
 * Construction des requêtes FTS5.
 *
 * Deux usages :
 *  - [fromUserText] : transforme le message utilisateur en termes entre guillemets
 *    séparés par des espaces (chaque token, y compris les mots-outils) ;
 *  - [fromQuestion] : filtre un message en langage naturel vers les mots significatifs,
 *    réunis par `OR`.
 */
object FtsQuery {

    /**
     * Splits on every run of non-letters and non-digits, including quotes, apostrophes and
     * hyphens. Tokens never contain a double quote, so wrapping them in quotes needs no escaping.
     */
    private val SPLIT = Regex("[^\\p{L}\\p{N}]+")

    /** Mots-outils français courants, comparés accents repliés. */
    private val STOPWORDS: Set<String> = (
        "le la les un une des du de d l et ou mais donc or ni car que qu qui quoi quel quelle quels " +
            "quelles dont où ou ce cet cette ces ca ça cela celui celle ceux il elle ils elles on nous " +
            "vous je tu me te se moi toi lui leur leurs mon ma mes ton ta tes son sa ses notre nos votre " +
            "vos y en au aux a à est es sont etait était etaient avait avais avaient ai as avons avez ont " +
            "suis sommes etes êtes sera serait aura serai fait faire fais font dit dis dire peux peut " +
            "peuvent veux veut voudrais pourrais pourriez sur sous dans par pour avec sans chez vers " +
            "entre contre depuis pendant avant apres après comme plus moins tres très trop bien mal aussi " +
            "encore deja déjà toujours jamais rien tout tous toute toutes pas ne non oui si quand " +
            "comment combien pourquoi parle parler rappelle rappeler dis moi dit peux tu puis donne donner " +
            "montre montrer cherche chercher trouve trouver note notes projet ici là la voici voila voilà " +
            "hier demain aujourd hui lors alors ensuite puis"
        ).split(" ").map { fold(it) }.toSet()

    /**
     * Lowercases, decomposes with NFD and strips combining marks, so "Été" becomes "ete".
     */
    private fun fold(word: String): String =
        Normalizer.normalize(word.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    /**
     * Question en langage naturel → termes significatifs réunis par `OR` (mots-outils
     * et mots de moins de 3 lettres filtrés, au plus [maxTerms] termes).
     *
     * Les termes d'au moins 7 lettres perdent leurs deux dernières lettres et deviennent
     * des préfixes `"xxx"*`.
     */
    fun fromQuestion(text: String, maxTerms: Int = 8): String {
        // Keeps first-seen order and drops exact duplicates. The raw form is stored, so "Budget"
        // and "budget" are both kept.
        val kept = LinkedHashSet<String>()
        for (raw in text.split(SPLIT)) {
            if (raw.length < 3) continue
            val folded = fold(raw)
            if (folded in STOPWORDS || folded.length < 3) continue
            kept.add(raw)
            // maxTerms counts distinct kept terms, not tokens read.
            if (kept.size >= maxTerms) break
        }
        // "chapitres" (9 letters) becomes "chapitr"* and also matches "chapitre", while "roman"
        // stays exact. If nothing is kept the result is "".
        return kept.joinToString(" OR ") { term ->
            if (fold(term).length >= 7) "\"${term.dropLast(2)}\"*" else "\"$term\""
        }
    }

    /**
     * Message brut → termes entre guillemets séparés par des espaces.
     * [prefixLast] ajoute le préfixe `*` au dernier terme.
     */
    fun fromUserText(text: String, prefixLast: Boolean = false): String {
        val tokens = text.split(SPLIT).filter { it.isNotEmpty() }
        // With prefixLast, "bonjour le mon" gives "bonjour" "le" "mon"*. Text without letters or
        // digits yields "".
        return tokens.mapIndexed { i, token ->
            "\"$token\"" + if (prefixLast && i == tokens.lastIndex) "*" else ""
        }.joinToString(" ")
    }
}
