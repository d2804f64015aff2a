/*
 * Carries the recipient, subject and body of one mail to send, plus a reply reference that callers
 * may omit.
 */
package com.dortanex.core

data class OutgoingMail(
    val to: String,

    val subject: String,

    val body: String,

    val inReplyTo: String = ""
)
