/*
 * Wraps Jakarta Mail so the app can check an account, pull recent messages over implicit-TLS IMAP
 * and send plain-text mail over SMTP. Each public call builds its own Session from the account
 * record, runs blocking mail I/O on the IO dispatcher and keeps no connection between calls.
 * Fetching goes openStore, then searchMessages, then toRecord, which walks the MIME tree through
 * the part helpers. Every failure passes through mapSafeError, so callers only ever see a
 * MailException with a coarse kind.
 */
package com.dortanex.android.mail

import com.dortanex.core.EmailAccountRecord
import com.dortanex.core.EmailMessageRecord
import com.dortanex.core.MailCredential
import com.dortanex.core.MailException
import com.dortanex.core.MailFetchQuery
import com.dortanex.core.MailRepository
import com.dortanex.core.OutgoingMail
import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Authenticator
import jakarta.mail.BodyPart
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import jakarta.mail.search.AndTerm
import jakarta.mail.search.ComparisonTerm
import jakarta.mail.search.ReceivedDateTerm
import jakarta.mail.search.SearchTerm
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.angus.mail.imap.IMAPFolder

class ImapMailRepository : MailRepository {

    /**
     * Succeeds only if login works and the folder a default query resolves to can be opened
     * read-only. The nested use blocks close the folder and then the store, even when open throws.
     */
    override suspend fun testConnection(
        account: EmailAccountRecord,
        credential: MailCredential,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            openStore(account, credential).use { store ->
                store.getFolder(normalizeFolder(account, MailFetchQuery())).use { folder ->
                    folder.open(Folder.READ_ONLY)
                }
            }
        }.mapSafeError()
    }

    /**
     * The ENVELOPE prefetch asks the server for headers of all matched messages in one batch
     * instead of one round trip per message. Trimming is by folder order: with 250 matches and
     * limit 100, the first 150 are dropped. The survivors are then re-sorted newest first by sent
     * date. Messages that toRecord rejects are left out, so the list can be shorter than the
     * limit.
     */
    override suspend fun fetch(
        account: EmailAccountRecord,
        credential: MailCredential,
        query: MailFetchQuery,
    ): Result<List<EmailMessageRecord>> = withContext(Dispatchers.IO) {
        runCatching {
            // A requested count of 0 becomes 1 and 500 becomes MAX_MESSAGES.
            val limit = query.maxMessages.coerceIn(1, MAX_MESSAGES)
            openStore(account, credential).use { store ->
                store.getFolder(normalizeFolder(account, query)).use { folder ->
                    folder.open(Folder.READ_ONLY)
                    val messages = searchMessages(folder, query)
                    if (folder is IMAPFolder && messages.isNotEmpty()) {
                        val profile = FetchProfile().apply { add(FetchProfile.Item.ENVELOPE) }
                        folder.fetch(messages.toTypedArray(), profile)
                    }
                    messages
                        .drop((messages.size - limit).coerceAtLeast(0))
                        .mapNotNull { toRecord(account, it) }
                        .sortedByDescending { it.dateSent }
                }
            }
        }.mapSafeError()
    }

    override suspend fun send(
        account: EmailAccountRecord,
        credential: MailCredential,
        message: OutgoingMail,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // These require failures throw IllegalArgumentException, which mapSafeError reports as
            // a CONFIG error.
            require(account.smtpHost.isNotBlank()) { "Hôte SMTP non configuré." }
            require(!credential.isBlank) { "Identifiants mail manquants." }
            val props = Properties().apply {
                put("mail.smtp.host", account.smtpHost.trim())
                put("mail.smtp.port", account.smtpPort.toString())
                put("mail.smtp.auth", "true")
                // Only the exact word STARTTLS, in any case, upgrades a plain connection. Every
                // other value, blank included, opens the socket directly over SSL on the same
                // port.
                if (account.smtpSecurity.equals("STARTTLS", ignoreCase = true)) {
                    put("mail.smtp.starttls.enable", "true")
                    put("mail.smtp.starttls.required", "true")
                } else {
                    put("mail.smtp.socketFactory.port", account.smtpPort.toString())
                    put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                    put("mail.smtp.ssl.checkserveridentity", "true")
                }
                put("mail.smtp.connectiontimeout", TIMEOUT_MS)
                put("mail.smtp.timeout", TIMEOUT_MS)
                // With auth enabled, the Session asks the authenticator below for the user name
                // and for either the token or the password.
                if (account.authKind.equals("oauth2", ignoreCase = true)) {
                    put("mail.smtp.auth.mechanisms", "XOAUTH2")
                }
            }
            val session = Session.getInstance(props, authenticator(account, credential))
            val mime = MimeMessage(session).apply {
                setFrom(InternetAddress(account.username))
                // The recipient string may hold several comma-separated addresses. A parse failure
                // is a messaging error, not an IllegalArgumentException, so it is reported as
                // NETWORK.
                setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.to))
                subject = message.subject
                setText(message.body)
                // In-Reply-To is added only when the outgoing mail names a message, so a new mail
                // carries no empty header.
                if (message.inReplyTo.isNotBlank()) setHeader("In-Reply-To", message.inReplyTo)
            }
            Transport.send(mime)
        }.mapSafeError()
    }

    /**
     * The caller owns the connected store and must close it. Both require checks run before any
     * network work.
     */
    private fun openStore(account: EmailAccountRecord, credential: MailCredential): Store {
        require(account.imapHost.isNotBlank()) { "Hôte IMAP non configuré." }
        require(!credential.isBlank) { "Identifiants mail manquants." }
        val props = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.host", account.imapHost.trim())
            put("mail.imaps.port", account.imapPort.toString())
            put("mail.imaps.ssl.enable", "true")
            put("mail.imaps.ssl.checkserveridentity", "true")
            put("mail.imaps.connectiontimeout", TIMEOUT_MS)
            put("mail.imaps.timeout", TIMEOUT_MS)
            // With peek on, reading message content does not set the Seen flag on the server, so
            // the reviewed value built in toRecord still reflects the user's own reading.
            put("mail.imaps.peek", "true")
            if (account.authKind.equals("oauth2", ignoreCase = true)) {
                put("mail.imaps.auth.mechanisms", "XOAUTH2")
            }
        }
        val session = Session.getInstance(props, authenticator(account, credential))
        return session.getStore("imaps").apply {
            // Connects with the same user and secret that the authenticator would give, chosen by
            // secretFor.
            connect(account.username, secretFor(account, credential))
        }
    }

    /**
     * The since value is read as epoch milliseconds. Without it, every message in the folder is
     * loaded.
     */
    private fun searchMessages(folder: Folder, query: MailFetchQuery): List<Message> {
        val terms = buildList<SearchTerm> {
            query.since?.let { add(ReceivedDateTerm(ComparisonTerm.GE, Date(it))) }
        }
        val messages = if (terms.isEmpty()) {
            folder.messages.toList()
        } else {
            folder.search(AndTerm(terms.toTypedArray())).toList()
        }
        // A missing or non-numeric afterUid turns off UID filtering, and so does a folder that is
        // not IMAP. Only messages with a UID strictly greater than the value are kept.
        val afterUid = query.afterUid?.trim()?.toLongOrNull() ?: return messages
        if (folder !is IMAPFolder) return messages
        // Messages whose UID cannot be read are kept
        return messages.filter { message -> runCatching { folder.getUID(message) > afterUid }.getOrDefault(true) }
    }

    /**
     * A blank folder name means INBOX. Sent is renamed to Sent Items only for that one preset,
     * whatever the case of either word.
     */
    private fun normalizeFolder(account: EmailAccountRecord, query: MailFetchQuery): String {
        val folder = query.folder.trim().ifBlank { "INBOX" }
        return if (folder.equals("Sent", ignoreCase = true) && account.preset.equals("orange", ignoreCase = true)) {
            "Sent Items"
        } else {
            folder
        }
    }

    private fun toRecord(account: EmailAccountRecord, message: Message): EmailMessageRecord? = try {
        val from = message.from?.firstOrNull() as? InternetAddress
        val body = plainTextPart(message)
        // A UID that cannot be read becomes 0, which the messageUid choice below treats as having
        // no UID.
        val imapUid = (message.folder as? IMAPFolder)?.let { runCatching { it.getUID(message) }.getOrDefault(0L) } ?: 0L
        val messageId = (message as? MimeMessage)?.messageID ?: ""
        // A missing date gives the text null, so a mail with subject Hi, no Message-ID and no date
        // hashes Hi||null. The fingerprint serves as headersHash and as the last fallback for
        // messageUid.
        val fingerprint = listOf(message.subject.orEmpty(), messageId, message.sentDate?.time.toString())
            .joinToString("|")
            .hashCode()
            .toString()
        EmailMessageRecord(
            accountUid = account.uid,
            messageUid = if (imapUid > 0L) imapUid.toString() else messageId.ifBlank { fingerprint },
            internetMessageId = messageId,
            folder = message.folder?.name ?: "INBOX",
            fromAddress = from?.address.orEmpty(),
            fromName = from?.personal.orEmpty(),
            toAddresses = message.allRecipients?.joinToString(", ") { it.toString() }.orEmpty(),
            subject = message.subject.orEmpty(),
            dateSent = message.sentDate?.time ?: 0L,
            snippet = body.trim().replace(Regex("\\s+"), " ").take(SNIPPET_CHARS),
            bodyText = body.trim().take(BODY_CHARS),
            hasAttachment = hasAttachment(message),
            attachmentNames = attachmentNames(message),
            reviewed = message.flags.contains(Flags.Flag.SEEN),
            headersHash = fingerprint,
        )
    } catch (e: Exception) {
        // Any exception while reading headers, flags or parts drops this one message and lets the
        // rest of the fetch go on.
        null
    }

    /**
     * Collects text only from text/plain parts at any depth and joins siblings with a newline. An
     * HTML-only message therefore yields an empty body, and a part that fails to read adds an
     * empty string.
     */
    private fun plainTextPart(part: Part): String {
        return when {
            part.isMimeType("text/plain") ->
                runCatching { part.content as? String }.getOrDefault("").orEmpty()
            part.isMimeType("multipart/*") -> {
                val multipart = runCatching { part.content as? Multipart }.getOrNull() ?: return ""
                (0 until multipart.count).joinToString("\n") { index ->
                    runCatching { plainTextPart(multipart.getBodyPart(index)) }.getOrDefault("")
                }
            }
            else -> ""
        }
    }

    /**
     * Searches the whole part tree and returns true on the first part whose disposition is
     * attachment. A child that throws counts as having none.
     */
    private fun hasAttachment(part: Part): Boolean {
        val disposition = runCatching { part.disposition }.getOrNull()
        if (disposition.equals(Part.ATTACHMENT, ignoreCase = true)) return true
        if (!part.isMimeType("multipart/*")) return false
        val multipart = runCatching { part.content as? Multipart }.getOrNull() ?: return false
        return (0 until multipart.count).any { index ->
            runCatching { hasAttachment(multipart.getBodyPart(index)) }.getOrDefault(false)
        }
    }

    /**
     * Looks only at the direct children of a top-level multipart, so attachments nested deeper are
     * not named even when hasAttachment finds them. A name needs both a file name and attachment
     * disposition, and at most 20 are joined.
     */
    private fun attachmentNames(part: Part): String {
        if (!part.isMimeType("multipart/*")) return ""
        val multipart = runCatching { part.content as? Multipart }.getOrNull() ?: return ""
        return (0 until multipart.count).mapNotNull { index ->
            val item = runCatching { multipart.getBodyPart(index) }.getOrNull() ?: return@mapNotNull null
            val disposition = runCatching { item.disposition }.getOrNull()
            val name = runCatching { item.fileName }.getOrNull()
            if (name != null && disposition.equals(Part.ATTACHMENT, ignoreCase = true)) name else null
        }.take(MAX_ATTACHMENT_NAMES).joinToString(", ")
    }

    private fun partChildren(part: Part): List<BodyPart> {
        val multipart = runCatching { part.content as? Multipart }.getOrNull() ?: return emptyList()
        val count = runCatching { multipart.count }.getOrDefault(0)
        return (0 until count).mapNotNull { runCatching { multipart.getBodyPart(it) }.getOrNull() }
    }

    /**
     * The authKind test matches the one in authenticator, so IMAP connect and SMTP auth send the
     * same secret.
     */
    private fun secretFor(account: EmailAccountRecord, credential: MailCredential): String =
        if (account.authKind.equals("oauth2", ignoreCase = true)) credential.accessToken else credential.password

    private fun authenticator(account: EmailAccountRecord, credential: MailCredential): Authenticator {
        return object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                return if (account.authKind.equals("oauth2", ignoreCase = true)) {
                    // For XOAUTH2 the mail library builds the initial client response itself from
                    // the user name and the access token given as the password.
                    PasswordAuthentication(account.username, credential.accessToken)
                } else {
                    PasswordAuthentication(account.username, credential.password)
                }
            }
        }
    }

    /**
     * Successes and errors that are already MailException pass through unchanged. Every other
     * error is replaced by a new MailException that keeps only the kind name in its message. Any
     * unlisted error, such as a missing folder, is reported as NETWORK.
     */
    private fun <T> Result<T>.mapSafeError(): Result<T> {
        val error = exceptionOrNull() ?: return this
        if (error is MailException) return this
        val kind = when (error) {
            is AuthenticationFailedException -> MailException.Kind.AUTH
            is UnknownHostException, is SocketTimeoutException, is IOException -> MailException.Kind.NETWORK
            is IllegalArgumentException, is IllegalStateException -> MailException.Kind.CONFIG
            else -> MailException.Kind.NETWORK
        }
        return Result.failure(MailException("Connexion mail impossible (${kind.name}).", kind))
    }

    private companion object {
        /**
         * Kept as a string because Properties.getProperty returns null for values that are not
         * strings, and the mail library reads its settings that way. 15000 means 15 seconds for
         * both connect and read.
         */
        const val TIMEOUT_MS = "15000"
        const val MAX_MESSAGES = 100
        const val SNIPPET_CHARS = 240
        const val BODY_CHARS = 4000
        const val MAX_ATTACHMENT_NAMES = 20
    }
}
