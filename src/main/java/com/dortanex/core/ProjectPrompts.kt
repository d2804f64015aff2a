/*
 * Builds the two-message request that asks a model to rewrite a project's projet.md summary from a
 * discussion. The fixed system prompt sets the exact Markdown layout, and updateMessages turns the
 * conversation into a transcript and places it, with the current file content, between "---"
 * delimiters in one user message.
 */
package com.dortanex.core

/**
 * Prompts internes du cycle projet.
 */
object ProjectPrompts {

    /** Mise à jour de `projet.md` à partir d'une discussion. */
    val UPDATE_SYSTEM: String = """
        Tu mets à jour le fichier de synthèse d'un projet (projet.md) à partir d'une
        discussion. Tu reçois le contenu actuel de projet.md puis le transcript.
        Tu renvoies UNIQUEMENT le nouveau contenu, en Markdown, sans commentaire ni
        bloc de code, avec cette structure exacte :

        # <nom du projet>

        ## Description
        ## Objectifs
        ## Tâches
        ### Todo
        ### Doing
        ### Done
        ## Notes

        Conserve ce qui reste valable, intègre les décisions prises, déplace dans
        « Done » ce qui est terminé, mets à jour « Todo » et « Doing ». Utilise des
        puces courtes : les tâches terminées sont cochées `- [x]`. Pas de verbiage.
    """.trimIndent()

    /**
     * Messages système et utilisateur pour [UPDATE_SYSTEM] : nom du projet,
     * contenu actuel de `projet.md` et transcript de la discussion.
     */
    fun updateMessages(
        projectName: String,
        currentMarkdown: String,
        conversation: StoredConversation,
    ): List<ConversationMessage> {
        // Turns are separated by a blank line, each giving the user text then the assistant reply;
        // a conversation with no turns yields an empty string.
        val transcript = conversation.turns.joinToString("\n\n") { turn ->
            "Utilisateur : ${turn.user}\nAssistant : ${turn.assistant}"
        }
        val user = buildString {
            appendLine("Projet : $projectName")
            appendLine()
            appendLine("Contenu actuel de projet.md :")
            appendLine("---")
            appendLine(currentMarkdown)
            appendLine("---")
            appendLine()
            appendLine("Discussion à intégrer :")
            appendLine("---")
            // An empty or whitespace-only transcript is replaced by a placeholder so this section
            // is never blank.
            appendLine(transcript.ifBlank { "(discussion vide)" })
            appendLine("---")
        }
        // The system prompt comes first; trimEnd drops the final newline left by the last
        // appendLine.
        return listOf(
            ConversationMessage(MessageRole.SYSTEM, UPDATE_SYSTEM),
            ConversationMessage(MessageRole.USER, user.trimEnd()),
        )
    }
}
