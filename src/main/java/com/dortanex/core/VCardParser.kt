/*
 * Turns vCard text into ContactRecord objects plus an error count. parse unfolds continuation
 * lines and collects the lines between BEGIN:VCARD and END:VCARD markers into blocks. parseCard
 * then turns each block into properties through parseProperty, which decodes quoted-printable
 * values. The escape-aware helpers split values while keeping their backslash escapes, so each
 * piece is unescaped exactly once afterwards.
 */
package com.dortanex.core

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID

object VCardParser {
    fun parse(text: String): VCardParseResult {
        val blocks = mutableListOf<MutableList<String>>()
        var current: MutableList<String>? = null
        // Counts nested BEGIN markers, END markers with no open card, an unterminated card at the
        // end, and blocks that throw or yield no contact.
        var errors = 0
        for (line in unfold(text)) {
            when {
                line.trim().uppercase() == "BEGIN:VCARD" -> {
                    // A second BEGIN before an END drops the lines collected so far.
                    if (current != null) errors++
                    current = mutableListOf()
                }
                line.trim().uppercase() == "END:VCARD" -> {
                    val block = current
                    if (block == null) errors++ else blocks.add(block)
                    current = null
                }
                // Lines outside any card are ignored.
                current != null -> current.add(line)
            }
        }
        if (current != null) errors++

        val contacts = blocks.mapNotNull { block ->
            runCatching { parseCard(block) }.getOrNull().also { if (it == null) errors++ }
        }
        // Input with no cards and no other errors still reports one error, so empty text such as
        // "" returns no contacts with errors = 1.
        return VCardParseResult(contacts, if (blocks.isEmpty() && errors == 0) 1 else errors)
    }

    private data class Property(val name: String, val parameters: Map<String, String>, val value: String)

    /**
     * CRLF and lone CR are first normalised to LF.
     */
    private fun unfold(text: String): List<String> {
        val result = mutableListOf<String>()
        text.replace("\r\n", "\n").replace('\r', '\n').split('\n').forEach { line ->
            val previous = result.lastOrNull()
            // The quoted-printable case is checked before the whitespace case. Its trailing "=" is
            // dropped and all leading whitespace of the next line is trimmed. A folded line loses
            // exactly one leading space or tab, so "NOTE:ab" followed by " cd" becomes
            // "NOTE:abcd".
            when {
                // A soft line break ends only a quoted-printable value; base64 ends with its padding.
                previous?.endsWith("=") == true && previous.substringBefore(':').contains("QUOTED-PRINTABLE", ignoreCase = true) -> result[result.lastIndex] = previous.dropLast(1) + line.trimStart()
                previous != null && (line.startsWith(' ') || line.startsWith('\t')) -> result[result.lastIndex] = previous + line.drop(1)
                else -> result.add(line)
            }
        }
        return result
    }

    /**
     * Returns null when no line parses as a property, or when names, organisation, email and
     * phones are all blank; parse counts either case as an error.
     */
    private fun parseCard(lines: List<String>): ContactRecord? {
        val properties = lines.mapNotNull(::parseProperty)
        if (properties.isEmpty()) return null
        fun values(name: String) = properties.filter { it.name == name }
        // Uses only the first property with that name, unescaped, or "" when it is absent.
        fun first(name: String): String = values(name).firstOrNull()?.value?.vCardUnescape().orEmpty()
        fun structured(property: Property?): List<String> = property
            ?.value
            ?.splitUnescaped(';')
            ?.map { it.vCardUnescape() }
            .orEmpty()
        // Missing components read as "", so short N or ADR values are safe to index.
        fun List<String>.part(index: Int): String = getOrNull(index).orEmpty().trim()

        val name = structured(values("N").firstOrNull())
        val address = structured(values("ADR").firstOrNull())
        val last = name.part(0)
        // For N "Doe;John;Paul;Dr.", last is "Doe", first is "John Paul" and prefix is "Dr.".
        val first = listOf(name.part(1), name.part(2)).filter(String::isNotBlank).joinToString(" ")
        val prefix = name.part(3)
        val fullName = first("FN").trim()
        val uid = first("UID").trim()
        val organization = values("ORG").firstOrNull()?.value
            ?.splitUnescaped(';')
            ?.map { it.vCardUnescape() }
            ?.filter(String::isNotBlank)
            ?.joinToString(", ")
            .orEmpty()
        val email = values("EMAIL").firstOrNull()?.value?.vCardUnescape().orEmpty().trim()
        val phones = values("TEL")
            .map { it to it.value.vCardUnescape().trim() }
            .filter { (_, number) -> number.isNotBlank() }
        // mobile is the first non-blank TEL whose TYPE contains CELL or MOBILE. home is the first
        // TEL whose number differs from mobile, so with no mobile it is simply the first TEL.
        val mobile = phones.firstOrNull { (property, _) ->
            val type = property.parameters["TYPE"].orEmpty().uppercase()
            type.contains("CELL") || type.contains("MOBILE")
        }?.second.orEmpty()
        val home = phones.firstOrNull { it.second != mobile }?.second.orEmpty()
        // ADR components map as follows: 2 and 4 join into rue, 3 becomes ville, 5 codepostal, 6
        // code_pays, and 0 and 1 form complement_adresse.
        val notes = address.part(2)
        val suffix = address.part(4)
        val combinedNotes = buildString {
            val formatted = listOf(
                address.part(0),
                address.part(1),
            ).filter(String::isNotBlank).joinToString(", ")
            if (formatted.isNotBlank()) append(formatted)
        }
        val note = values("NOTE").map { it.value.vCardUnescape().trim() }.filter(String::isNotBlank).joinToString("\n")
        val tags = values("CATEGORIES")
            .flatMap { it.value.splitUnescaped(',').map { part -> part.vCardUnescape() } }
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase() }
        val title = first("TITLE").trim()
        // Without FN, the display name is built from the given and family names.
        val displayName = fullName.ifBlank { listOf(first, last).filter(String::isNotBlank).joinToString(" ") }
        // The family name falls back to the display name when N has none.
        val effectiveLast = if (last.isNotBlank()) last else displayName
        if (effectiveLast.isBlank() && first.isBlank() && organization.isBlank() && email.isBlank() && mobile.isBlank() && home.isBlank()) return null
        return ContactRecord(
            uid = if (uid.isBlank()) "" else UUID.nameUUIDFromBytes("vcard:$uid".toByteArray()).toString(),
            civilite = prefix,
            nom = effectiveLast,
            prenom = first,
            entreprise = organization,
            type = title,
            rue = listOf(notes, suffix).filter(String::isNotBlank).joinToString(", "),
            codepostal = address.part(5),
            ville = address.part(3),
            code_pays = address.part(6),
            complement_adresse = combinedNotes,
            email = email,
            notes = note,
            tel_mobile = mobile,
            tel_fixe = home,
            tags = tags,
        )
    }

    private fun parseProperty(line: String): Property? {
        // The colon must be unescaped and cannot come first, so a line without a name is dropped.
        val separator = line.indexOfUnescaped(':').takeIf { it > 0 } ?: return null
        val left = line.substring(0, separator)
        val headParts = left.splitUnescaped(';')
        // A group prefix such as "item1.TEL" is reduced to "TEL".
        val name = headParts.firstOrNull()?.substringAfterLast('.')?.trim().orEmpty()
        if (name.isBlank()) return null
        val parameters = linkedMapOf<String, String>()
        headParts.drop(1).forEach { parameter ->
            val delimiter = parameter.indexOf('=')
            if (delimiter > 0) {
                // Keys are upper-cased, and a repeated key overwrites the earlier value.
                parameters[parameter.substring(0, delimiter).trim().uppercase()] = parameter.substring(delimiter + 1).trim()
            } else if (parameter.isNotBlank()) {
                // Bare parameters are collected as TYPE values.
                val previous = parameters["TYPE"]
                // Bare parameters such as "TEL;CELL;VOICE:..." produce TYPE "CELL,VOICE".
                parameters["TYPE"] = listOfNotNull(previous, parameter.trim()).joinToString(",")
            }
        }
        val rawValue = line.substring(separator + 1)
        return Property(name.uppercase(), parameters, decodeValue(rawValue, parameters))
    }

    private fun decodeValue(raw: String, parameters: Map<String, String>): String {
        val encoding = parameters["ENCODING"]?.uppercase().orEmpty()
        // Only quoted-printable values are decoded; other values keep their backslash escapes for
        // later unescaping.
        if (!encoding.contains("QUOTED-PRINTABLE")) return raw
        val charset = parameters["CHARSET"]
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
            ?: Charsets.UTF_8
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < raw.length) {
            val char = raw[i]
            // "=" plus two hex digits becomes one byte; any other "=" stays literal. Other
            // characters are written as UTF-8 bytes, and the whole buffer is decoded with CHARSET,
            // or UTF-8 when CHARSET is missing or unknown. For example, "=C3=A9" becomes "é" under
            // UTF-8.
            if (char == '=' && i + 2 < raw.length) {
                val value = raw.substring(i + 1, i + 3).toIntOrNull(16)
                if (value != null) {
                    bytes.write(value)
                    i += 3
                    continue
                }
            }
            bytes.write(char.toString().toByteArray(Charsets.UTF_8))
            i++
        }
        return String(bytes.toByteArray(), charset)
    }

    /**
     * Splits on unescaped separators only and keeps the escapes, so "a\;b;c" gives ["a\;b", "c"].
     * An empty string yields one empty part.
     */
    private fun String.splitUnescaped(separator: Char): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false
        for (char in this) {
            when {
                escaped -> {
                    current.append('\\').append(char)
                    escaped = false
                }
                char == '\\' -> escaped = true
                char == separator -> { parts += current.toString(); current.clear() }
                else -> current.append(char)
            }
        }
        // A trailing lone backslash is kept rather than lost.
        if (escaped) current.append('\\')
        parts += current.toString()
        return parts
    }

    /**
     * Turns \n or \N into a newline and any other escaped character into itself. A trailing lone
     * backslash is copied as is.
     */
    private fun String.vCardUnescape(): String {
        val result = StringBuilder()
        var i = 0
        while (i < length) {
            val char = this[i]
            if (char == '\\' && i + 1 < length) {
                when (val next = this[i + 1]) {
                    'n', 'N' -> result.append('\n')
                    else -> result.append(next)
                }
                i += 2
            } else {
                result.append(char)
                i++
            }
        }
        return result.toString()
    }

    /**
     * Skips the character after each backslash and returns -1 when no unescaped target exists.
     */
    private fun String.indexOfUnescaped(target: Char): Int {
        var escaped = false
        for (i in indices) {
            val char = this[i]
            when {
                escaped -> escaped = false
                char == '\\' -> escaped = true
                char == target -> return i
            }
        }
        return -1
    }
}
