package com.dortanex.core.notes

/**
 * Lecteur de front matter YAML.
 *
 * On ne lit PAS tout le YAML. SEULES trois formes sont reconnues :
 *
 * 1. `clé: valeur` (scalaire)
 * 2. `clé:` suivi de lignes `  - item` (liste par items)
 * 3. `clé: [a, b, c]` (liste inline)
 *
 * Les lignes non reconnues du front matter sont ignorées sans erreur. Le corps n'est
 * JAMAIS interprété : il est restitué tel quel.
 *
 * Les clés sont normalisées en minuscules (un auteur écrit `Tags` ou `tags`) ; les
 * valeurs gardent leur casse (un nom propre ne se met pas en minuscules).
 */
public object NoteFrontMatter {
  /**
   * Analyse [text] : garde le front matter reconnu, ignore le reste.
   *
   * Une source sans `---` en première ligne, ou avec un `---` fermant absent, est un
   * texte ordinaire : le corps est restitué intact et les métadonnées restent vides.
   * L'analyseur ne lance jamais d'exception — une source mal balisée reste lisible.
   */
  public fun parse(text: String): ParsedNote {
    val normalized = text.removePrefix("")
    val lines = normalized.split("\n")
    if (lines.isEmpty() || lines[0].trimEnd() != FENCE) {
      return ParsedNote(fields = emptyMap(), body = normalized, hasFrontMatter = false)
    }
    // Fin de bloc : la PREMIÈRE ligne `---` ou `...` après l'ouverture (convention YAML).
    val closing =
      (1 until lines.size).firstOrNull { i ->
        val line = lines[i].trimEnd()
        line == FENCE || line == "..."
      }
    if (closing == null) {
      // Délimiteur ouvrant sans fermant : pas un front matter, pas un bloc tronqué qui
      // avalerait tout le corps.
      return ParsedNote(fields = emptyMap(), body = normalized, hasFrontMatter = false)
    }
    val meta = LinkedHashMap<String, MutableList<String>>()
    var currentKey: String? = null
    for (i in 1 until closing) {
      val line = lines[i].trimEnd()
      val trimmed = line.trim()
      if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
      when {
        // Suite de liste : `  - item` rattaché à la clé courante. Tolérant : un YAML
        // réel a souvent l'indentation manquante pour les items. Sans clé courante,
        // l'item est ignoré.
        trimmed.startsWith("- ") || trimmed == "-" -> {
          if (currentKey != null) {
            meta.getValue(currentKey).add(scalar(trimmed.removePrefix("-").trim()))
          }
        }
        // Nouvelle clé. `clé: valeur` ou `clé:` (mot-clé nu). Une ligne sans `:`
        // (continuation de scalaire multi-lignes, p. ex.) n'est pas une clé : elle est
        // sautée sans rompre la clé courante.
        trimmed.indexOf(':') > 0 -> {
          val colon = trimmed.indexOf(':')
          val key = trimmed.substring(0, colon).trim().lowercase()
          currentKey = key
          val inline = trimmed.substring(colon + 1).trim()
          val values = meta.getOrPut(key) { mutableListOf() }
          when {
            inline.isEmpty() -> {} // les items éventuels suivront
            inline.startsWith("[") && inline.endsWith("]") ->
              values += splitInlineList(inline.substring(1, inline.length - 1))
            else -> values += scalar(inline)
          }
        }
        else -> {} // ni clé ni item : ignorée, l'analyse continue
      }
    }
    val body = lines.drop(closing + 1).joinToString("\n").removePrefix("\r")
    return ParsedNote(fields = meta, body = body, hasFrontMatter = true)
  }

  /**
   * Découpe le contenu d'une liste inline : séparateur `,` hors guillemets. Un guillemet
   * (simple ou double) ouvre un fragment qui accepte les virgules (`["a, b", c]`).
   */
  private fun splitInlineList(inner: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var quote: Char? = null
    for (c in inner) {
      when {
        quote != null ->
          if (c == quote) quote = null else current.append(c)
        c == '"' || c == '\'' -> quote = c
        c == ',' -> {
          result += current.toString().trim()
          current.setLength(0)
        }
        else -> current.append(c)
      }
    }
    result += current.toString().trim()
    return result.filter { it.isNotEmpty() }
  }

  /** Retire une paire de guillemets ENVELOPPANTS ; sinon, la valeur est laissée telle quelle. */
  private fun scalar(value: String): String {
    if (value.length >= 2) {
      val first = value.first()
      if ((first == '"' || first == '\'') && value.last() == first) return value.substring(1, value.length - 1)
    }
    return value
  }

  private const val FENCE = "---"
}
