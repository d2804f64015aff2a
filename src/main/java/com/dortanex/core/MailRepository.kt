/*
 * Declares the suspend operations a mail transport provides: connection test, fetch and send, each
 * taking an account with its credential and returning a Result.
 */
package com.dortanex.core

/**
 * Frontière entre le moteur d'import/envoi e-mail et le transport réel.
 */
interface MailRepository {
    suspend fun testConnection(
        account: EmailAccountRecord,
        credential: MailCredential,
    ): Result<Unit>

    /**
     * The query limits the fetch by folder, minimum date, message count and resume UID.
     */
    suspend fun fetch(
        account: EmailAccountRecord,
        credential: MailCredential,
        query: MailFetchQuery,
    ): Result<List<EmailMessageRecord>>

    suspend fun send(
        account: EmailAccountRecord,
        credential: MailCredential,
        message: OutgoingMail,
    ): Result<Unit>
}
