package com.dortanex.core

/**
 * Le contexte de prise de parole d'un invité : la description du projet
 * (section `## Description` de son projet.md). Les projets sans section
 * `## Description` retombent sur leur préambule — le texte avant la
 * première autre section.
 */
object ProjectContext {

    /** Le texte de description d'un projet.md ; vide si rien à en dire. */
    fun description(markdown: String): String {
        // A non-blank Description section wins over the preamble; a blank one falls back.
        val explicit = ProjectMarkdown.sectionBody(markdown, "Description").trim()
        if (explicit.isNotEmpty()) return explicit
        // Préambule : le titre est écarté, et tout ce qui suit une autre
        // section (## …) est hors contexte.
        val preamble = markdown.trim().lines()
            .dropWhile { it.startsWith("# ") || it.isBlank() }
            .takeWhile { !it.startsWith("## ") }
        // For "# T\n\nIntro\n## Goals\nx" this returns "Intro".
        return preamble.joinToString("\n").trim()
    }

    /**
     * Le message système transmis à un invité pour ancrer son
     * intervention dans le projet courant. `null` si le markdown est vide.
     * [maxCharacters] rogne la description.
     */
    fun systemMessage(
        name: String,
        markdown: String,
        maxCharacters: Int = Int.MAX_VALUE,
    ): ConversationMessage? {
        if (markdown.isBlank()) return null
        var description = description(markdown)
        // Int.MAX_VALUE means no limit. With limit 10 and 15 characters, 10 are kept, trailing
        // spaces trimmed, then " …" added.
        if (maxCharacters < Int.MAX_VALUE && description.length > maxCharacters) {
            description = description.take(maxCharacters).trimEnd() + " …"
        }
        // Non-blank markdown without a description still gets the one-line message. The
        // description's own lines get the template's indent, so trimIndent takes it off them too.
        val content = if (description.isEmpty()) {
            "Tu travailles dans le projet « $name »."
        } else {
            """
            Tu travailles dans le projet « $name ». Description du projet :
            ---
            ${description.replace("\n", "\n            ")}
            ---
            Ce texte est seulement un contexte de fond (projet.md contient aussi les objectifs, les
            tâches et les notes, non recopiés ici). Réponds à la DERNIÈRE question de l'utilisateur ;
            ne reparle de ce contenu que si la question le concerne.
            """.trimIndent()
        }
        return ConversationMessage(MessageRole.SYSTEM, content)
    }
}
