package com.dortanex.core

/**
 * Config for one email account: IMAP and SMTP connection settings plus auth details.
 */
data class EmailAccountRecord(
    val uid: String,
    val preset: String = "",
    val imapHost: String,
    val imapPort: Int = 993,
    val imapSecurity: String = "TLS",
    val smtpHost: String = "",
    val smtpPort: Int = 587,
    val smtpSecurity: String = "STARTTLS",
    val username: String,
    val authKind: String = "password",
    val oauthProvider: String = "",
    val oauthClientId: String = "",
    val enabled: Boolean = true,
    val lastSyncedAt: Long? = null,
)
