/*
 * Builds plain text from the agenda events of the message's sender, one "title : start-end" line
 * per event; no events gives an empty string.
 */
package com.dortanex.core

class AgendaTextAction(
    private val tool: EmailTool,
    private val message: EmailMessageRecord,
) {
    operator fun invoke(): String = tool.database().listEmailAgendaEvents(message.fromAddress).joinToString("\n") { "${it.title} : ${it.startAt}-${it.endAt}" }
}
