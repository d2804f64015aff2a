/*
 * Keeps an app's contacts and their tags, a catalogue of websites, and mail data (accounts,
 * messages, rules, reports, drafts, corrections, sender statistics and agenda events) in one
 * SQLite database reached through one connection. open() creates that connection, checks the
 * schema version, creates missing tables, triggers and FTS5 indexes, and seeds default tags and
 * sites before it hands out the instance. Public methods that use the connection are @Synchronized
 * on the instance, so calls run one at a time and the private helpers run only under that lock or
 * during open. Contact writes go through transaction(); most other writes are single statements,
 * and successful writes generally end by invoking onChanged.
 */
package com.dortanex.core

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.dortanex.core.notes.FtsQuery
import java.net.URI
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

class ApplicationDatabase private constructor(
    private val connection: SQLiteConnection,
    private val onChanged: (() -> Unit)? = null,
) : AutoCloseable {
    /**
     * Closing takes the same instance lock as the queries, so it cannot interleave with a
     * statement that is being stepped.
     */
    @Synchronized
    override fun close() {
        connection.close()
    }

    /**
     * Inserts one contact inside a transaction and returns it as re-read from the table, so the
     * result carries the generated id and the tags as stored. The identity check runs on the raw
     * record and throws IllegalArgumentException when name, first name, company, e-mail and both
     * phones are all blank; an address or notes alone are not enough. A blank uid gets a random
     * UUID, and a uid already in the table is rejected by the UNIQUE constraint on contacts.uid.
     */
    @Synchronized
    fun create(contact: ContactRecord): ContactRecord {
        require(hasContactIdentity(contact)) {
            "Précise au moins un nom, une entreprise, un e-mail ou un téléphone."
        }
        // cleaned() trims every field, upper-cases code_pays and deduplicates the tags before
        // anything is written.
        val prepared = cleaned(contact)
        val uid = prepared.uid.ifBlank { UUID.randomUUID().toString() }
        // id is cleared because the table's AUTOINCREMENT assigns it, so any id on the input is
        // ignored.
        val values = prepared.copy(id = null, uid = uid)
        // The contact row, its tag links and its contacts_tags_fts row are written under one BEGIN
        // IMMEDIATE, so a failure in the tag steps also removes the contact row.
        val saved = transaction {
            exec(
                "INSERT INTO contacts(" +
                    "uid,civilite,nom,prenom,entreprise,type,rue,codepostal,ville," +
                    "code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe" +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            ) { statement ->
                statement.bindContact(values, includeUid = true)
            }
            // last_insert_rowid() has to be read here, before replaceContactTags runs its INSERT
            // OR IGNORE into contact_tags, because that insert would move it to a tag row. The
            // inserted id becomes the id only if the re-read by uid finds nothing.
            val insertedId = scalarLong("SELECT last_insert_rowid()")
                ?: error("L'identifiant du contact n'a pas été généré.")
            // This must run after the INSERT because syncContactTagsFts looks the row up by uid to
            // get the rowid for contacts_tags_fts. On a new contact the DELETE of old links
            // matches nothing.
            replaceContactTags(values.uid, values.tags)
            get(values.uid) ?: values.copy(id = insertedId)
        }
        // This runs only after COMMIT, so a listener that reads back sees the new contact. If the
        // transaction throws, no notification is sent.
        onChanged?.invoke()
        return saved
    }

    /**
     * Imports a batch in one transaction. Each record is cleaned, checked for identity, compared
     * with what is stored and inserted only if it is not a duplicate. One record without identity
     * throws and rolls back the whole batch. isDuplicateImport reads through the same connection,
     * so rows inserted earlier in the batch count: two identical entries in one list give imported
     * 1, duplicates 1.
     */
    @Synchronized
    fun importContacts(contacts: List<ContactRecord>): ContactImportResult {
        // An empty list returns before any transaction is opened and without notifying.
        if (contacts.isEmpty()) return ContactImportResult(imported = 0, duplicates = 0)
        var imported = 0
        var skipped = 0
        transaction {
            contacts.forEach { contact ->
                val prepared = cleaned(contact)
                // Unlike create, this check runs on the cleaned record.
                require(hasContactIdentity(prepared)) {
                    "Chaque contact importé doit avoir un nom, une entreprise, un e-mail ou un téléphone."
                }
                if (isDuplicateImport(prepared)) {
                    skipped += 1
                } else {
                    // A fresh uid is generated only when the record has none. A record whose uid
                    // is already stored was counted as a duplicate just above.
                    val uid = prepared.uid.ifBlank { UUID.randomUUID().toString() }
                    val values = prepared.copy(id = null, uid = uid)
                    exec(
                        "INSERT INTO contacts(" +
                            "uid,civilite,nom,prenom,entreprise,type,rue,codepostal,ville," +
                            "code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe" +
                            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    ) { statement ->
                        statement.bindContact(values, includeUid = true)
                    }
                    replaceContactTags(values.uid, values.tags)
                    imported += 1
                }
            }
        }
        // Listeners are told only when at least one row was written, so an all-duplicate batch
        // stays silent.
        if (imported > 0) onChanged?.invoke()
        return ContactImportResult(imported = imported, duplicates = skipped)
    }

    /**
     * Rewrites every stored field of the contact identified by uid and replaces its tag set; the
     * id on the input is not used. A blank uid throws, and an unknown uid returns false without
     * writing. No identity check is made here, unlike create and importContacts.
     */
    @Synchronized
    fun update(contact: ContactRecord): Boolean {
        require(contact.uid.isNotBlank()) { "UID manquant pour modifier le contact." }
        // The existence check runs before the transaction. Without it, an UPDATE that matches no
        // row would still report true.
        if (get(contact.uid) == null) return false
        val values = cleaned(contact)
        val updated = transaction {
            exec(
                "UPDATE contacts SET " +
                    "civilite=?,nom=?,prenom=?,entreprise=?,type=?,rue=?,codepostal=?," +
                    "ville=?,code_pays=?,complement_adresse=?,email=?,notes=?," +
                    "tel_mobile=?,tel_fixe=? WHERE uid=?",
            ) { statement ->
                statement.bindContact(values, includeUid = false)
                // bindContact with includeUid=false fills parameters 1 to 14, civilite through
                // tel_fixe, which leaves 15 for the WHERE uid.
                statement.bindText(15, values.uid)
            }
            // Tags are replaced, not merged. An empty list removes every link and the contact's
            // row in contacts_tags_fts.
            replaceContactTags(values.uid, values.tags)
            // The block's value becomes the method's result, and it is reached only when none of
            // the statements threw.
            true
        }
        onChanged?.invoke()
        return updated
    }

    /**
     * Removes a contact, its tag links and its tag FTS row in one transaction, and returns false
     * for a blank or unknown uid. The contacts_fts row is removed by the contacts_ad trigger.
     * contacts_tags_fts has no trigger, so it is cleared here.
     */
    @Synchronized
    fun delete(uid: String): Boolean {
        if (uid.isBlank() || get(uid) == null) return false
        val deleted = transaction {
            // The foreign key from contact_tag_links to contacts is also declared ON DELETE
            // CASCADE. Removing the links first leaves nothing for the cascade to do.
            exec("DELETE FROM contact_tag_links WHERE contact_uid=?") { statement -> statement.bindText(1, uid) }
            // This must run before the contacts row is deleted, because the subquery finds the FTS
            // rowid through contacts.id. After the row is gone it would yield NULL and match
            // nothing.
            connection.prepare("DELETE FROM contacts_tags_fts WHERE rowid=(SELECT id FROM contacts WHERE uid=?)").use { statement ->
                statement.bindText(1, uid)
                statement.step()
            }
            // Deleting the row fires contacts_ad, which sends the FTS5 'delete' command with the
            // old column values to contacts_fts.
            exec("DELETE FROM contacts WHERE uid=?") { statement -> statement.bindText(1, uid) }
            true
        }
        onChanged?.invoke()
        return deleted
    }

    /**
     * Matches uid exactly and case-sensitively, and returns null when nothing matches. readContact
     * loads the tags with a second query.
     */
    @Synchronized
    fun get(uid: String): ContactRecord? {
        return queryOne("$SELECT_CONTACT WHERE uid=?", uid)
    }

    /**
     * Contacts are ordered by surname, then first name, with ASCII case ignored by NOCASE. The
     * limit is clamped to 1..500, so 0 gives one row and 10000 gives 500.
     */
    @Synchronized
    fun list(limit: Int = DEFAULT_LIMIT): List<ContactRecord> {
        val values = ArrayList<ContactRecord>()
        connection.prepare(
            "$SELECT_CONTACT ORDER BY nom COLLATE NOCASE, prenom COLLATE NOCASE LIMIT ?",
        ).use { statement ->
            statement.bindLong(1, limit.coerceIn(1, MAX_LIMIT).toLong())
            // Each readContact issues its own tag query on the same connection while this
            // statement is still stepping.
            while (statement.step()) values += statement.readContact()
        }
        return values
    }

    /**
     * Searches contacts in three stages. An exact uid hit returns at once. Otherwise the question
     * goes through FtsQuery.fromQuestion and, when that yields text, is matched first against the
     * contact field index and then against the tag index. Results keep the order of the stage that
     * found them and never contain a uid twice.
     */
    @Synchronized
    fun search(question: String, limit: Int = DEFAULT_LIMIT): List<ContactRecord> {
        val query = FtsQuery.fromQuestion(question)
        // This is tried first, so pasting a contact's uid returns exactly that contact, whatever
        // the full-text query would match.
        val byUid = get(question.trim())
        if (byUid != null) return listOf(byUid)
        // With no usable full-text query, the only lookup left is by uid. An empty or all-space
        // question returns an empty list.
        if (query.isBlank()) {
            val exact = question.trim()
            return if (exact.isEmpty()) {
                emptyList()
            } else {
                queryRows(
                    "$SELECT_CONTACT WHERE uid=? LIMIT ?",
                    exact,
                    limit,
                )
            }
        }
        // The limit is clamped once here because the same bound limits the first query and sizes
        // the second.
        val coerced = limit.coerceIn(1, MAX_LIMIT)
        val values = ArrayList<ContactRecord>()
        val seen = LinkedHashSet<String>()
        // FTS5 bm25() gives lower values to better matches, so ascending order puts the best match
        // first. The name ordering only breaks ties.
        connection.prepare(
            "SELECT contacts.id,contacts.uid,contacts.civilite,contacts.nom," +
                "contacts.prenom,contacts.entreprise,contacts.type,contacts.rue," +
                "contacts.codepostal,contacts.ville,contacts.code_pays," +
                "contacts.complement_adresse,contacts.email,contacts.notes," +
                "contacts.tel_mobile,contacts.tel_fixe " +
                "FROM contacts_fts JOIN contacts ON contacts.id=contacts_fts.rowid " +
                "WHERE contacts_fts MATCH ? ORDER BY bm25(contacts_fts), " +
                "contacts.nom COLLATE NOCASE, contacts.prenom COLLATE NOCASE LIMIT ?",
        ).use { statement ->
            statement.bindText(1, query)
            statement.bindLong(2, coerced.toLong())
            while (statement.step()) {
                val value = statement.readContact()
                // seen is keyed by uid and shared by both queries, so a contact found by its
                // fields is not added again from its tags.
                if (seen.add(value.uid)) values += value
            }
        }
        // The tag index only fills free slots. With a limit of 10 and 7 field matches, the tag
        // query asks for 3 rows. If one of those 3 is already listed, the result has 9 entries,
        // because no further rows are fetched.
        if (values.size < coerced) {
            connection.prepare(
                "SELECT contacts.id,contacts.uid,contacts.civilite,contacts.nom," +
                    "contacts.prenom,contacts.entreprise,contacts.type,contacts.rue," +
                    "contacts.codepostal,contacts.ville,contacts.code_pays," +
                    "contacts.complement_adresse,contacts.email,contacts.notes," +
                    "contacts.tel_mobile,contacts.tel_fixe " +
                    "FROM contacts_tags_fts JOIN contacts " +
                    "ON contacts.id=contacts_tags_fts.rowid " +
                    "WHERE contacts_tags_fts MATCH ? ORDER BY bm25(contacts_tags_fts), " +
                    "contacts.nom COLLATE NOCASE, contacts.prenom COLLATE NOCASE LIMIT ?",
            ).use { statement ->
                statement.bindText(1, query)
                statement.bindLong(2, (coerced - values.size).toLong())
                while (statement.step()) {
                    val value = statement.readContact()
                    if (seen.add(value.uid)) values += value
                }
            }
        }
        return values
    }

    /**
     * count(*) without GROUP BY yields one row, so the 0 fallback applies only when no row comes
     * back at all.
     */
    @Synchronized
    fun count(): Long = scalarLong("SELECT count(*) FROM contacts") ?: 0L

    /**
     * Returns the labels of all known tags, most recently used first (replaceContactTags bumps
     * last_used_at), with ties broken by label ignoring ASCII case. The limit is clamped to
     * 1..500. A tag with no remaining links is still listed.
     */
    @Synchronized
    fun rememberedContactTags(limit: Int = DEFAULT_TAG_LIMIT): List<String> {
        val values = mutableListOf<String>()
        connection.prepare(
            "SELECT label FROM contact_tags " +
                "ORDER BY last_used_at DESC,label COLLATE NOCASE LIMIT ?",
        ).use { statement ->
            statement.bindLong(1, limit.coerceIn(1, MAX_TAG_LIMIT).toLong())
            while (statement.step()) values += statement.getText(0)
        }
        return values
    }

    /**
     * Sites are ordered by most visits, then seeded before user-added at equal counts, then by
     * name. rankedWebsites scores this same list, capped at 500.
     */
    @Synchronized
    fun listWebsites(limit: Int = DEFAULT_WEBSITE_LIMIT): List<WebsiteRecord> {
        val values = mutableListOf<WebsiteRecord>()
        connection.prepare(
            "SELECT id,uid,nom,prononciation,aliases,mots_cles,description," +
                "categorie,url,visit_count,last_visited,is_seed FROM sites_web " +
                "ORDER BY visit_count DESC, is_seed DESC, nom COLLATE NOCASE LIMIT ?",
        ).use { statement ->
            statement.bindLong(1, limit.coerceIn(1, MAX_WEBSITE_LIMIT).toLong())
            while (statement.step()) values += statement.readWebsite()
        }
        return values
    }

    /**
     * Scores the stored sites against the query and returns the best ones without their scores. A
     * query with no usable terms gives an empty list.
     */
    @Synchronized
    fun searchWebsites(query: String, limit: Int = DEFAULT_WEBSITE_LIMIT): List<WebsiteRecord> {
        return rankedWebsites(query)
            .take(limit.coerceIn(1, MAX_WEBSITE_LIMIT))
            .map { (website, _) -> website }
    }

    /**
     * Picks one site for a spoken or typed query, or returns null when there is no clear answer.
     * Input that parses as a host (it has a scheme or a dot) is matched only by host, alias or
     * name. Other input goes through the scored search.
     */
    @Synchronized
    fun resolveWebsite(query: String): WebsiteRecord? {
        // For example, 'exemple.fr' becomes 'exemple fr' and takes the host path. 'meteo' has
        // neither a scheme nor a dot, so it gives null here and is scored instead.
        val hostCandidate = websiteHostCandidate(query)
        if (hostCandidate != null) {
            val hostMatches = listWebsites(MAX_WEBSITE_LIMIT).filter { site ->
                normalizeSiteText(websiteHostCandidate(site.url).orEmpty()) == hostCandidate ||
                    site.aliases.split(',', ';').any { normalizeSiteText(it) == hostCandidate } ||
                    normalizeSiteText(site.nom) == hostCandidate
            }
            // Zero matches and several matches both give null. The host path never falls back to
            // the scored search.
            return hostMatches.singleOrNull()
        }
        // This relies on rankedWebsites putting the highest score first, since only the first two
        // entries are compared. With scores 1220 and 100, the first site is returned.
        val ranked = rankedWebsites(query)
        val first = ranked.firstOrNull() ?: return null
        val second = ranked.getOrNull(1)
        // Deux meilleurs scores égaux : la requête est ambiguë, aucun site n'est retenu.
        return if (second != null && second.second == first.second) null else first.first
    }

    /**
     * Inserts a site after trimming its text fields and reducing the URL to scheme and host. A
     * blank name throws IllegalArgumentException, and so does a URL that is not absolute http or
     * https. The given uid is kept, or a random one is used. A negative visit count becomes 0. No
     * transaction wraps the insert.
     */
    @Synchronized
    fun createWebsite(website: WebsiteRecord): WebsiteRecord {
        require(website.nom.isNotBlank()) { "Précise le nom du site." }
        val canonicalUrl = canonicalWebUrl(website.url)
            ?: throw IllegalArgumentException("URL invalide : utilise une adresse http ou https.")
        val prepared = website.copy(
            id = null,
            uid = website.uid.ifBlank { UUID.randomUUID().toString() },
            nom = website.nom.trim(),
            prononciation = website.prononciation.trim(),
            aliases = website.aliases.trim(),
            mots_cles = website.mots_cles.trim(),
            description = website.description.trim(),
            categorie = website.categorie.trim(),
            url = canonicalUrl,
            visitCount = website.visitCount.coerceAtLeast(0),
        )
        insertWebsite(prepared)
        onChanged?.invoke()
        // The id comes from last_insert_rowid, which must still refer to insertWebsite's row. The
        // onChanged call between them must therefore not insert through this connection.
        val id = scalarLong("SELECT last_insert_rowid()")
        return prepared.copy(id = id)
    }

    /**
     * Edits the descriptive fields and URL of an existing site; visit_count, last_visited and
     * is_seed are left as they are. A blank or unknown uid returns false. An invalid URL throws
     * after the existence check, so nothing is written.
     */
    @Synchronized
    fun updateWebsite(website: WebsiteRecord): Boolean {
        if (website.uid.isBlank() || getWebsite(website.uid) == null) return false
        val canonicalUrl = canonicalWebUrl(website.url)
            ?: throw IllegalArgumentException("URL invalide : utilise une adresse http ou https.")
        connection.prepare(
            "UPDATE sites_web SET nom=?,prononciation=?,aliases=?,mots_cles=?," +
                "description=?,categorie=?,url=? WHERE uid=?",
        ).use { statement ->
            statement.bindText(1, website.nom.trim())
            statement.bindText(2, website.prononciation.trim())
            statement.bindText(3, website.aliases.trim())
            statement.bindText(4, website.mots_cles.trim())
            statement.bindText(5, website.description.trim())
            statement.bindText(6, website.categorie.trim())
            statement.bindText(7, canonicalUrl)
            statement.bindText(8, website.uid)
            statement.step()
        }
        onChanged?.invoke()
        return true
    }

    /**
     * Counts a visit to the host of rawUrl. A site found by resolveWebsite gets visit_count+1 and
     * last_visited set to now. Otherwise a site named after the host is created in the 'Consultés'
     * category with one visit. Returns null when the URL is not absolute http or https, or has no
     * host.
     */
    @Synchronized
    fun recordWebsiteVisit(rawUrl: String): WebsiteRecord? {
        val canonicalUrl = canonicalWebUrl(rawUrl) ?: return null
        val uri = runCatching { URI(canonicalUrl) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: return null
        // The bare host usually contains a dot, so resolveWebsite takes its host path. A host
        // without a dot, such as 'localhost', goes through the scored search instead.
        val existing = resolveWebsite(host)
        val now = System.currentTimeMillis()
        if (existing != null) {
            connection.prepare(
                "UPDATE sites_web SET visit_count=visit_count+1,last_visited=? WHERE uid=?",
            ).use { statement ->
                statement.bindLong(1, now)
                statement.bindText(2, existing.uid)
                statement.step()
            }
            onChanged?.invoke()
            // The site is re-read so the caller gets the incremented count and the new timestamp
            // from the table.
            return getWebsite(existing.uid)
        }
        val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
        val site = WebsiteRecord(
            uid = UUID.randomUUID().toString(),
            nom = host,
            description = "Site consulté dans Proappli Talk.",
            categorie = "Consultés",
            url = "$scheme://$host/",
            visitCount = 1,
            lastVisited = now,
        )
        insertWebsite(site)
        onChanged?.invoke()
        // As in createWebsite, last_insert_rowid is read after onChanged has run.
        return site.copy(id = scalarLong("SELECT last_insert_rowid()"))
    }

    /**
     * Matches uid exactly and returns null when the site is absent.
     */
    @Synchronized
    fun getWebsite(uid: String): WebsiteRecord? {
        return queryWebsite("SELECT id,uid,nom,prononciation,aliases,mots_cles," +
            "description,categorie,url,visit_count,last_visited,is_seed " +
            "FROM sites_web WHERE uid=?", uid)
    }

    /**
     * Inserts or replaces an account keyed by uid, and returns the record as normalized here. A
     * blank uid, IMAP host or user name throws. authKind is trimmed and lower-cased, a blank value
     * means 'password', and anything other than 'password' or 'oauth2' throws.
     */
    @Synchronized
    fun saveEmailAccount(account: EmailAccountRecord): EmailAccountRecord {
        require(account.uid.isNotBlank()) { "Identifiant de compte mail manquant." }
        require(account.imapHost.isNotBlank() && account.username.isNotBlank()) {
            "Hôte IMAP et utilisateur requis."
        }
        // ' OAuth2 ' becomes 'oauth2' and '' becomes 'password'. A value such as 'token' is
        // rejected by the require below.
        val authKind = account.authKind.trim().lowercase(Locale.ROOT).ifBlank { "password" }
        require(authKind == "password" || authKind == "oauth2") {
            "Authentification mail inconnue : $authKind"
        }
        val prepared = account.copy(
            uid = account.uid.trim(),
            preset = account.preset.trim(),
            imapHost = account.imapHost.trim(),
            imapPort = account.imapPort.coerceIn(1, 65_535),
            imapSecurity = account.imapSecurity.trim().ifBlank { "TLS" },
            smtpHost = account.smtpHost.trim(),
            smtpPort = account.smtpPort.coerceIn(1, 65_535),
            smtpSecurity = account.smtpSecurity.trim().ifBlank { "STARTTLS" },
            username = account.username.trim(),
            authKind = authKind,
            oauthProvider = account.oauthProvider.trim(),
            oauthClientId = account.oauthClientId.trim(),
        )
        // ON CONFLICT(uid) overwrites every column except uid. enabled and last_synced_at from the
        // input therefore replace the stored values, and a null lastSyncedAt is written as NULL.
        exec(
            "INSERT INTO email_accounts(" +
                "uid,preset,imap_host,imap_port,imap_security,smtp_host,smtp_port," +
                "smtp_security,username,auth_kind,oauth_provider,oauth_client_id," +
                "enabled,last_synced_at" +
                ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(uid) DO UPDATE SET " +
                "preset=excluded.preset,imap_host=excluded.imap_host," +
                "imap_port=excluded.imap_port,imap_security=excluded.imap_security," +
                "smtp_host=excluded.smtp_host,smtp_port=excluded.smtp_port," +
                "smtp_security=excluded.smtp_security,username=excluded.username," +
                "auth_kind=excluded.auth_kind,oauth_provider=excluded.oauth_provider," +
                "oauth_client_id=excluded.oauth_client_id,enabled=excluded.enabled," +
                "last_synced_at=excluded.last_synced_at",
        ) { statement ->
            statement.bindText(1, prepared.uid)
            statement.bindText(2, prepared.preset)
            statement.bindText(3, prepared.imapHost)
            statement.bindLong(4, prepared.imapPort.toLong())
            statement.bindText(5, prepared.imapSecurity)
            statement.bindText(6, prepared.smtpHost)
            statement.bindLong(7, prepared.smtpPort.toLong())
            statement.bindText(8, prepared.smtpSecurity)
            statement.bindText(9, prepared.username)
            statement.bindText(10, prepared.authKind)
            statement.bindText(11, prepared.oauthProvider)
            statement.bindText(12, prepared.oauthClientId)
            statement.bindLong(13, if (prepared.enabled) 1 else 0)
            // last_synced_at is the only nullable column here, and null is bound as SQL NULL.
            statement.bindLongOrNull(14, prepared.lastSyncedAt)
        }
        onChanged?.invoke()
        return prepared
    }

    /**
     * Returns every account ordered by uid. Positions 0 to 13 follow the SELECT list, and a
     * non-zero enabled value reads as true.
     */
    @Synchronized
    fun listEmailAccounts(): List<EmailAccountRecord> {
        val values = mutableListOf<EmailAccountRecord>()
        connection.prepare(
            "SELECT uid,preset,imap_host,imap_port,imap_security,smtp_host," +
                "smtp_port,smtp_security,username,auth_kind,oauth_provider," +
                "oauth_client_id,enabled,last_synced_at FROM email_accounts ORDER BY uid",
        ).use { statement ->
            while (statement.step()) {
                values += EmailAccountRecord(
                    uid = statement.getText(0),
                    preset = statement.getText(1),
                    imapHost = statement.getText(2),
                    imapPort = statement.getLong(3).toInt(),
                    imapSecurity = statement.getText(4),
                    smtpHost = statement.getText(5),
                    smtpPort = statement.getLong(6).toInt(),
                    smtpSecurity = statement.getText(7),
                    username = statement.getText(8),
                    authKind = statement.getText(9),
                    oauthProvider = statement.getText(10),
                    oauthClientId = statement.getText(11),
                    enabled = statement.getLong(12) != 0L,
                    lastSyncedAt = statement.longOrNull(13),
                )
            }
        }
        return values
    }

    /**
     * Upserts a message keyed by (account_uid, message_uid) and returns it with its row id. Both
     * keys are required. Text fields are trimmed, and a blank folder becomes 'INBOX'. Foreign keys
     * are on, so the account uid must already exist in email_accounts or the insert is refused.
     */
    @Synchronized
    fun saveEmailMessage(message: EmailMessageRecord): EmailMessageRecord {
        require(message.accountUid.isNotBlank() && message.messageUid.isNotBlank()) {
            "Compte et identifiant de message mail requis."
        }
        val prepared = message.copy(
            accountUid = message.accountUid.trim(),
            messageUid = message.messageUid.trim(),
            internetMessageId = message.internetMessageId.trim(),
            folder = message.folder.trim().ifBlank { "INBOX" },
            fromAddress = message.fromAddress.trim(),
            fromName = message.fromName.trim(),
            toAddresses = message.toAddresses.trim(),
            subject = message.subject.trim(),
            snippet = message.snippet.trim(),
            bodyText = message.bodyText.trim(),
            attachmentNames = message.attachmentNames.trim(),
            category = message.category.trim(),
            urgency = message.urgency.trim(),
            headersHash = message.headersHash.trim(),
        )
        // created_at is not in the update list, so a re-saved message keeps the creation time of
        // its first insert. The update fires email_messages_au, which replaces the message's FTS
        // entry.
        exec(
            "INSERT INTO email_messages(" +
                "account_uid,message_uid,internet_message_id,folder,from_addr,from_name," +
                "to_addrs,subject,date_sent,snippet,body_text,has_attachment," +
                "attachment_names,category,urgency,reviewed,headers_hash,created_at" +
                ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(account_uid,message_uid) DO UPDATE SET " +
                "internet_message_id=excluded.internet_message_id,folder=excluded.folder," +
                "from_addr=excluded.from_addr,from_name=excluded.from_name," +
                "to_addrs=excluded.to_addrs,subject=excluded.subject," +
                "date_sent=excluded.date_sent,snippet=excluded.snippet," +
                "body_text=excluded.body_text,has_attachment=excluded.has_attachment," +
                "attachment_names=excluded.attachment_names,category=excluded.category," +
                "urgency=excluded.urgency,reviewed=excluded.reviewed," +
                "headers_hash=excluded.headers_hash",
        ) { statement ->
            statement.bindEmailMessage(prepared)
        }
        // The id is read back by key, not from last_insert_rowid, because an upsert that ends in
        // an update inserts no row and leaves last_insert_rowid unchanged.
        val id = connection.prepare(
            "SELECT id FROM email_messages WHERE account_uid=? AND message_uid=?",
        ).use { statement ->
            statement.bindText(1, prepared.accountUid)
            statement.bindText(2, prepared.messageUid)
            // The row was just written on this connection, so a missing row means the write did
            // not take effect. check then throws IllegalStateException.
            check(statement.step()) { "Message mail perdu après écriture." }
            statement.getLong(0)
        }
        onChanged?.invoke()
        return prepared.copy(id = id)
    }

    /**
     * Returns true when a row with this pair exists. Both values are trimmed, as saveEmailMessage
     * trims them before storing.
     */
    @Synchronized
    fun hasEmailMessage(accountUid: String, messageUid: String): Boolean {
        return connection.prepare(
            "SELECT 1 FROM email_messages WHERE account_uid=? AND message_uid=?",
        ).use { statement ->
            statement.bindText(1, accountUid.trim())
            statement.bindText(2, messageUid.trim())
            statement.step()
        }
    }

    /**
     * Returns the newest messages first by date_sent, optionally for one account. A null or blank
     * accountUid lists every account. The limit is clamped to 1..500.
     */
    @Synchronized
    fun listEmailMessages(
        accountUid: String? = null,
        limit: Int = DEFAULT_LIMIT,
    ): List<EmailMessageRecord> {
        val where = if (accountUid.isNullOrBlank()) "" else " WHERE account_uid=?"
        val values = mutableListOf<EmailMessageRecord>()
        connection.prepare("$SELECT_EMAIL_MESSAGE$where ORDER BY date_sent DESC LIMIT ?").use { statement ->
            var index = 1
            // The bind index shifts with the filter. With an account, its uid takes parameter 1
            // and the limit takes 2; without one, the limit takes 1.
            if (!accountUid.isNullOrBlank()) statement.bindText(index++, accountUid.trim())
            statement.bindLong(index, limit.coerceIn(1, MAX_LIMIT).toLong())
            while (statement.step()) values += statement.readEmailMessage()
        }
        return values
    }

    /**
     * Runs a full-text search over subject, sender address, sender name and body, with the best
     * bm25 match first. When FtsQuery.fromQuestion yields blank text, no query runs and the result
     * is empty.
     */
    @Synchronized
    fun searchEmailMessages(query: String, limit: Int = DEFAULT_LIMIT): List<EmailMessageRecord> {
        val fts = FtsQuery.fromQuestion(query)
        if (fts.isBlank()) return emptyList()
        val values = mutableListOf<EmailMessageRecord>()
        // The m. columns repeat the order of SELECT_EMAIL_MESSAGE, so readEmailMessage reads rows
        // from both queries.
        connection.prepare(
            "SELECT m.id,m.account_uid,m.message_uid,m.internet_message_id,m.folder," +
                "m.from_addr,m.from_name,m.to_addrs,m.subject,m.date_sent,m.snippet," +
                "m.body_text,m.has_attachment,m.attachment_names,m.category,m.urgency," +
                "m.reviewed,m.headers_hash,m.created_at " +
                "FROM email_messages_fts f JOIN email_messages m ON m.id=f.rowid " +
                "WHERE email_messages_fts MATCH ? ORDER BY bm25(email_messages_fts) LIMIT ?",
        ).use { statement ->
            statement.bindText(1, fts)
            statement.bindLong(2, limit.coerceIn(1, MAX_LIMIT).toLong())
            while (statement.step()) values += statement.readEmailMessage()
        }
        return values
    }

    /**
     * Upserts a rule keyed by (kind, pattern, source). The email_rules_unique index from
     * prepareEmailSchema gives this ON CONFLICT its target. A blank kind or pattern throws. On
     * conflict only action, confidence, enabled and updated_at change, so created_at stays that of
     * the first save.
     */
    @Synchronized
    fun saveEmailRule(rule: EmailRuleRecord): EmailRuleRecord {
        require(rule.kind.isNotBlank() && rule.pattern.isNotBlank()) {
            "Type et motif de règle requis."
        }
        val now = System.currentTimeMillis()
        // Confidence 150 becomes 100 and -5 becomes 0. A createdAt of 0 takes the current time. A
        // blank source becomes 'manuel', the same as the column default.
        val prepared = rule.copy(
            kind = rule.kind.trim(),
            pattern = rule.pattern.trim(),
            action = rule.action.trim(),
            source = rule.source.trim().ifBlank { "manuel" },
            confidence = rule.confidence.coerceIn(0, 100),
            createdAt = rule.createdAt.takeIf { it > 0 } ?: now,
            updatedAt = now,
        )
        exec(
            "INSERT INTO email_rules(kind,pattern,action,source,confidence,enabled," +
                "created_at,updated_at) VALUES(?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(kind,pattern,source) DO UPDATE SET " +
                "action=excluded.action,confidence=excluded.confidence," +
                "enabled=excluded.enabled,updated_at=excluded.updated_at",
        ) { statement ->
            statement.bindText(1, prepared.kind)
            statement.bindText(2, prepared.pattern)
            statement.bindText(3, prepared.action)
            statement.bindText(4, prepared.source)
            statement.bindLong(5, prepared.confidence.toLong())
            statement.bindLong(6, if (prepared.enabled) 1 else 0)
            statement.bindLong(7, prepared.createdAt)
            statement.bindLong(8, prepared.updatedAt)
        }
        onChanged?.invoke()
        // The id is looked up by the same three keys, which works whether the upsert inserted or
        // updated. 0 is returned only if no row is found.
        val id = connection.prepare(
            "SELECT id FROM email_rules WHERE kind=? AND pattern=? AND source=?",
        ).use { statement ->
            statement.bindText(1, prepared.kind)
            statement.bindText(2, prepared.pattern)
            statement.bindText(3, prepared.source)
            if (statement.step()) statement.getLong(0) else 0L
        }
        return prepared.copy(id = id)
    }

    /**
     * Returns rules ordered by kind, then pattern, and only enabled ones unless includeDisabled is
     * set. A blank kind means no kind filter. When a kind is given it binds to parameter 1;
     * enabled=1 is a literal, so at most one parameter is ever bound.
     */
    @Synchronized
    fun listEmailRules(kind: String? = null, includeDisabled: Boolean = false): List<EmailRuleRecord> {
        val filters = mutableListOf<String>()
        if (!kind.isNullOrBlank()) filters += "kind=?"
        if (!includeDisabled) filters += "enabled=1"
        val where = if (filters.isEmpty()) "" else " WHERE ${filters.joinToString(" AND ")}"
        val values = mutableListOf<EmailRuleRecord>()
        connection.prepare(
            "SELECT id,kind,pattern,action,source,confidence,enabled " +
                "FROM email_rules$where ORDER BY kind,pattern",
        ).use { statement ->
            if (!kind.isNullOrBlank()) statement.bindText(1, kind.trim())
            while (statement.step()) {
                values += EmailRuleRecord(
                    id = statement.getLong(0),
                    kind = statement.getText(1),
                    pattern = statement.getText(2),
                    action = statement.getText(3),
                    source = statement.getText(4),
                    confidence = statement.getLong(5).toInt(),
                    enabled = statement.getLong(6) != 0L,
                )
            }
        }
        return values
    }

    /**
     * Deletes a rule by id. A zero or negative id throws, and an unknown id returns false without
     * notifying.
     */
    @Synchronized
    fun deleteEmailRule(id: Long): Boolean {
        require(id > 0) { "Identifiant de règle invalide." }
        val exists = connection.prepare("SELECT 1 FROM email_rules WHERE id=?").use { statement ->
            statement.bindLong(1, id)
            statement.step()
        }
        if (!exists) return false
        exec("DELETE FROM email_rules WHERE id=?") { statement -> statement.bindLong(1, id) }
        // changes() counts the rows modified by the most recent INSERT, UPDATE or DELETE on this
        // connection, which here is the DELETE just run.
        val deleted = (scalarLong("SELECT changes()") ?: 0L) > 0L
        if (deleted) onChanged?.invoke()
        return deleted
    }

    /**
     * Appends a report. Each call adds a new row because there is no key to upsert on. A window
     * that ends before it starts throws, while equal bounds are accepted. The text fields are
     * stored as given, without trimming.
     */
    @Synchronized
    fun saveEmailReport(report: EmailReportRecord): EmailReportRecord {
        require(report.windowEnd >= report.windowStart) { "Fenêtre de rapport invalide." }
        exec(
            "INSERT INTO email_reports(window_start,window_end,screen_markdown," +
                "spoken_markdown,message_uids,created_at) VALUES(?,?,?,?,?,?)",
        ) { statement ->
            statement.bindLong(1, report.windowStart)
            statement.bindLong(2, report.windowEnd)
            statement.bindText(3, report.screenMarkdown)
            statement.bindText(4, report.spokenMarkdown)
            statement.bindText(5, report.messageUids)
            statement.bindLong(6, report.createdAt)
        }
        val id = scalarLong("SELECT last_insert_rowid()")
            ?: error("Rapport mail non enregistré.")
        onChanged?.invoke()
        return report.copy(id = id)
    }

    /**
     * Returns the newest report by created_at; among reports with the same created_at, the higher
     * id wins. Returns null when the table is empty.
     */
    @Synchronized
    fun latestEmailReport(): EmailReportRecord? {
        return connection.prepare(
            "SELECT id,window_start,window_end,screen_markdown,spoken_markdown," +
                "message_uids,created_at FROM email_reports " +
                "ORDER BY created_at DESC,id DESC LIMIT 1",
        ).use { statement ->
            if (statement.step()) statement.readEmailReport() else null
        }
    }

    /**
     * Stores a draft, reusing the newest draft that has the same message uid. A blank message uid
     * always inserts a new row. On reuse only recipient, subject, body, status and updated_at
     * change, so created_at and any older drafts for that uid stay as they are.
     */
    @Synchronized
    fun saveEmailDraft(draft: EmailDraftRecord): EmailDraftRecord {
        val now = System.currentTimeMillis()
        // A blank status becomes 'brouillon'. refreshEmailSenders later counts only drafts whose
        // status is exactly 'envoyé'.
        val prepared = draft.copy(
            messageUid = draft.messageUid.trim(),
            toAddress = draft.toAddress.trim(),
            subject = draft.subject.trim(),
            status = draft.status.trim().ifBlank { "brouillon" },
            createdAt = draft.createdAt.takeIf { it > 0 } ?: now,
            updatedAt = now,
        )
        val existingId = if (prepared.messageUid.isBlank()) null else connection.prepare(
            "SELECT id FROM email_drafts WHERE message_uid=? ORDER BY id DESC LIMIT 1",
        ).use { statement ->
            statement.bindText(1, prepared.messageUid)
            if (statement.step()) statement.getLong(0) else null
        }
        if (existingId == null) {
            exec(
                "INSERT INTO email_drafts(message_uid,to_addr,subject,body,status," +
                    "created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
            ) { statement ->
                statement.bindEmailDraft(prepared)
            }
        } else {
            exec(
                "UPDATE email_drafts SET to_addr=?,subject=?,body=?,status=?,updated_at=? " +
                    "WHERE id=?",
            ) { statement ->
                statement.bindText(1, prepared.toAddress)
                statement.bindText(2, prepared.subject)
                statement.bindText(3, prepared.body)
                statement.bindText(4, prepared.status)
                statement.bindLong(5, prepared.updatedAt)
                statement.bindLong(6, existingId)
            }
        }
        onChanged?.invoke()
        // An update returns the id it found. An insert reads last_insert_rowid, after onChanged
        // has run.
        return prepared.copy(id = existingId ?: scalarLong("SELECT last_insert_rowid()"))
    }

    /**
     * Returns the newest draft for the trimmed message uid, which is the same row saveEmailDraft
     * would update. A blank uid matches drafts that were saved without one.
     */
    @Synchronized
    fun emailDraftFor(messageUid: String): EmailDraftRecord? {
        return connection.prepare(
            "SELECT id,message_uid,to_addr,subject,body,status,created_at,updated_at " +
                "FROM email_drafts WHERE message_uid=? ORDER BY id DESC LIMIT 1",
        ).use { statement ->
            statement.bindText(1, messageUid.trim())
            if (statement.step()) statement.readEmailDraft() else null
        }
    }

    /**
     * Appends one correction. kind is required, but the message uid may be blank. createdAt is
     * stored as given, with no fallback to the current time as in rules and drafts.
     */
    @Synchronized
    fun addEmailCorrection(correction: EmailCorrectionRecord): EmailCorrectionRecord {
        require(correction.kind.isNotBlank()) { "Type de correction manquant." }
        val prepared = correction.copy(
            messageUid = correction.messageUid.trim(),
            kind = correction.kind.trim(),
            value = correction.value.trim(),
        )
        exec(
            "INSERT INTO email_corrections(message_uid,kind,value,created_at) VALUES(?,?,?,?)",
        ) { statement ->
            statement.bindText(1, prepared.messageUid)
            statement.bindText(2, prepared.kind)
            statement.bindText(3, prepared.value)
            statement.bindLong(4, prepared.createdAt)
        }
        val id = scalarLong("SELECT last_insert_rowid()")
            ?: error("Correction mail non enregistrée.")
        onChanged?.invoke()
        return prepared.copy(id = id)
    }

    /**
     * Returns the newest corrections first, optionally for one message uid. Binding works as in
     * listEmailMessages, with the limit at parameter 1 or 2.
     */
    @Synchronized
    fun listEmailCorrections(
        messageUid: String? = null,
        limit: Int = DEFAULT_LIMIT,
    ): List<EmailCorrectionRecord> {
        val where = if (messageUid.isNullOrBlank()) "" else " WHERE message_uid=?"
        val values = mutableListOf<EmailCorrectionRecord>()
        connection.prepare(
            "SELECT id,message_uid,kind,value,created_at FROM email_corrections$where " +
                "ORDER BY created_at DESC LIMIT ?",
        ).use { statement ->
            var index = 1
            if (!messageUid.isNullOrBlank()) statement.bindText(index++, messageUid.trim())
            statement.bindLong(index, limit.coerceIn(1, MAX_LIMIT).toLong())
            while (statement.step()) {
                values += EmailCorrectionRecord(
                    id = statement.getLong(0),
                    messageUid = statement.getText(1),
                    kind = statement.getText(2),
                    value = statement.getText(3),
                    createdAt = statement.getLong(4),
                )
            }
        }
        return values
    }

    @Synchronized
    fun saveEmailSender(sender: EmailSenderRecord): EmailSenderRecord {
        require(sender.email.isNotBlank()) { "Adresse de correspondant manquante." }
        val prepared = sender.copy(
            email = sender.email.trim().lowercase(Locale.ROOT),
            displayName = sender.displayName.trim(),
            summaryMarkdown = sender.summaryMarkdown.trim(),
            manualNote = sender.manualNote.trim(),
        )
        exec(
            "INSERT INTO email_senders(email,display_name,first_seen,last_seen," +
                "exchange_count,last_reply_at,avg_reply_minutes,summary_markdown," +
                "summary_up_to,manual_note) VALUES(?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(email) DO UPDATE SET " +
                "display_name=excluded.display_name,first_seen=excluded.first_seen," +
                "last_seen=excluded.last_seen,exchange_count=excluded.exchange_count," +
                "last_reply_at=excluded.last_reply_at," +
                "avg_reply_minutes=excluded.avg_reply_minutes," +
                "summary_markdown=excluded.summary_markdown," +
                "summary_up_to=excluded.summary_up_to," +
                "manual_note=excluded.manual_note",
        ) { statement ->
            statement.bindText(1, prepared.email)
            statement.bindText(2, prepared.displayName)
            statement.bindLong(3, prepared.firstSeen)
            statement.bindLong(4, prepared.lastSeen)
            statement.bindLong(5, prepared.exchangeCount.toLong())
            // last_reply_at stays NULL for a sender who has never been answered.
            statement.bindLongOrNull(6, prepared.lastReplyAt)
            statement.bindLong(7, prepared.avgReplyMinutes.toLong())
            statement.bindText(8, prepared.summaryMarkdown)
            statement.bindLong(9, prepared.summaryUpTo)
            statement.bindText(10, prepared.manualNote)
        }
        onChanged?.invoke()
        return prepared
    }

    /**
     * The key is lower-cased here and on save, so lookups ignore case in practice.
     */
    @Synchronized
    fun getEmailSender(email: String): EmailSenderRecord? {
        return connection.prepare(
            "SELECT email,display_name,first_seen,last_seen,exchange_count," +
                "last_reply_at,avg_reply_minutes,summary_markdown,summary_up_to," +
                "manual_note FROM email_senders WHERE email=?",
        ).use { statement ->
            statement.bindText(1, email.trim().lowercase(Locale.ROOT))
            // return@use leaves only the use block, so the statement is still closed before null
            // is returned.
            if (!statement.step()) return@use null
            EmailSenderRecord(
                email = statement.getText(0),
                displayName = statement.getText(1),
                firstSeen = statement.getLong(2),
                lastSeen = statement.getLong(3),
                exchangeCount = statement.getLong(4).toInt(),
                lastReplyAt = statement.longOrNull(5),
                avgReplyMinutes = statement.getLong(6).toInt(),
                summaryMarkdown = statement.getText(7),
                summaryUpTo = statement.getLong(8),
                manualNote = statement.getText(9),
            )
        }
    }

    /**
     * Recomputes per-sender figures from stored mail and saves one row per sender address found in
     * email_messages. Addresses that appear only in sent drafts get no row. Summaries and manual
     * notes survive because each save starts from the existing record.
     */
    @Synchronized
    fun refreshEmailSenders() {
        data class Aggregate(
            val email: String,
            val displayName: String,
            val count: Int,
            val first: Long,
            val last: Long,
        )
        // Collects sent replies per recipient: drafts with status 'envoyé', grouped on the
        // lower-cased address, with their count and latest updated_at. The keys are lower-cased
        // again in Kotlin with Locale.ROOT, because SQLite lower() folds only ASCII.
        val sent = connection.prepare(
            "SELECT lower(to_addr), COUNT(*), MAX(updated_at) FROM email_drafts " +
                "WHERE status='envoyé' AND to_addr<>'' GROUP BY lower(to_addr)",
        ).use { statement ->
            val values = mutableMapOf<String, Pair<Int, Long>>()
            while (statement.step()) {
                values[statement.getText(0).lowercase(Locale.ROOT)] =
                    statement.getLong(1).toInt() to statement.getLong(2)
            }
            values
        }
        // from_name is a bare column next to aggregates, so SQLite takes it from one row of the
        // group without a defined choice. first and last are the earliest and latest date_sent.
        val received = connection.prepare(
            "SELECT lower(from_addr), from_name, COUNT(*), MIN(date_sent), MAX(date_sent) " +
                "FROM email_messages WHERE from_addr<>'' GROUP BY lower(from_addr)",
        ).use { statement ->
            val values = mutableListOf<Aggregate>()
            while (statement.step()) {
                values += Aggregate(
                    email = statement.getText(0).lowercase(Locale.ROOT),
                    displayName = statement.getText(1),
                    count = statement.getLong(2).toInt(),
                    first = statement.getLong(3),
                    last = statement.getLong(4),
                )
            }
            values
        }
        received.forEach { aggregate ->
            val existing = getEmailSender(aggregate.email)
            val replies = sent[aggregate.email]
            // exchangeCount is the number of received messages. Of the sent figures only the
            // latest time is used, as lastReplyAt, which becomes null when nothing was sent to
            // that address. Each saveEmailSender call invokes onChanged, so listeners hear once
            // per sender.
            saveEmailSender(
                (existing ?: EmailSenderRecord(email = aggregate.email)).copy(
                    displayName = aggregate.displayName.ifBlank { existing?.displayName ?: "" },
                    firstSeen = aggregate.first,
                    lastSeen = aggregate.last,
                    exchangeCount = aggregate.count,
                    lastReplyAt = replies?.second,
                ),
            )
        }
    }

    /**
     * Upserts an event keyed by (source, source_uid). A blank source or an end before the start
     * throws, while a zero-length event is allowed. A blank source_uid is an ordinary key value,
     * so events of one source that all lack one share a single row. updated_at is stored as given.
     */
    @Synchronized
    fun saveEmailAgendaEvent(event: EmailAgendaEventRecord): EmailAgendaEventRecord {
        require(event.source.isNotBlank() && event.endAt >= event.startAt) {
            "Événement d'agenda invalide."
        }
        val prepared = event.copy(
            source = event.source.trim(),
            sourceUid = event.sourceUid.trim(),
            title = event.title.trim(),
            clientRef = event.clientRef.trim(),
        )
        exec(
            "INSERT INTO email_agenda_events(source,source_uid,title,start_at,end_at," +
                "client_ref,updated_at) VALUES(?,?,?,?,?,?,?) " +
                "ON CONFLICT(source,source_uid) DO UPDATE SET " +
                "title=excluded.title,start_at=excluded.start_at,end_at=excluded.end_at," +
                "client_ref=excluded.client_ref,updated_at=excluded.updated_at",
        ) { statement ->
            statement.bindText(1, prepared.source)
            statement.bindText(2, prepared.sourceUid)
            statement.bindText(3, prepared.title)
            statement.bindLong(4, prepared.startAt)
            statement.bindLong(5, prepared.endAt)
            statement.bindText(6, prepared.clientRef)
            statement.bindLong(7, prepared.updatedAt)
        }
        onChanged?.invoke()
        return prepared
    }

    /**
     * Returns all events, or only those with the given client reference, in start order.
     */
    @Synchronized
    fun listEmailAgendaEvents(clientRef: String? = null): List<EmailAgendaEventRecord> {
        val where = if (clientRef.isNullOrBlank()) "" else " WHERE client_ref=?"
        val values = mutableListOf<EmailAgendaEventRecord>()
        connection.prepare(
            "SELECT id,source,source_uid,title,start_at,end_at,client_ref,updated_at " +
                "FROM email_agenda_events$where ORDER BY start_at",
        ).use { statement ->
            if (!clientRef.isNullOrBlank()) statement.bindText(1, clientRef.trim())
            while (statement.step()) {
                values += EmailAgendaEventRecord(
                    id = statement.getLong(0),
                    source = statement.getText(1),
                    sourceUid = statement.getText(2),
                    title = statement.getText(3),
                    startAt = statement.getLong(4),
                    endAt = statement.getLong(5),
                    clientRef = statement.getText(6),
                    updatedAt = statement.getLong(7),
                )
            }
        }
        return values
    }

    @Synchronized
    fun tableColumns(table: String): List<String> {
        require(table in EMAIL_TABLES) { "Table non autorisée : $table" }
        val values = mutableListOf<String>()
        connection.prepare("PRAGMA table_info($table)").use { statement ->
            while (statement.step()) values += statement.getText(1)
        }
        return values
    }

    /**
     * EmailTool's view on the mail tables, for the queries that no email action covers.
     */
    fun emailQueriesDao(): EmailQueriesDao = EmailQueriesDao(this)

    /**
     * Message uids of every account, in no particular order.
     */
    @Synchronized
    fun emailMessageUids(): List<String> {
        val values = mutableListOf<String>()
        connection.prepare("SELECT message_uid FROM email_messages").use { statement ->
            while (statement.step()) values += statement.getText(0)
        }
        return values
    }

    /**
     * First sender whose display name, lowercased with Locale.ROOT, equals [name] lowercased the
     * same way.
     */
    @Synchronized
    fun emailSenderByName(name: String): EmailSenderRecord? {
        // Rows are scanned in email order and the loop stops at the first equal name, so when two
        // senders share a name the lower address wins.
        val wanted = name.trim().lowercase(Locale.ROOT)
        val email = connection.prepare("SELECT email,display_name FROM email_senders ORDER BY email").use { statement ->
            var found: String? = null
            while (found == null && statement.step()) {
                if (statement.getText(1).trim().lowercase(Locale.ROOT) == wanted) found = statement.getText(0)
            }
            found
        } ?: return null
        // The full record is rebuilt from its key through getEmailSender.
        return getEmailSender(email)
    }

    /**
     * Binds the 18 parameters in the column order of saveEmailMessage's INSERT, with booleans
     * stored as 1 or 0.
     */
    private fun SQLiteStatement.bindEmailMessage(message: EmailMessageRecord) {
        bindText(1, message.accountUid)
        bindText(2, message.messageUid)
        bindText(3, message.internetMessageId)
        bindText(4, message.folder)
        bindText(5, message.fromAddress)
        bindText(6, message.fromName)
        bindText(7, message.toAddresses)
        bindText(8, message.subject)
        bindLong(9, message.dateSent)
        bindText(10, message.snippet)
        bindText(11, message.bodyText)
        bindLong(12, if (message.hasAttachment) 1 else 0)
        bindText(13, message.attachmentNames)
        bindText(14, message.category)
        bindText(15, message.urgency)
        bindLong(16, if (message.reviewed) 1 else 0)
        bindText(17, message.headersHash)
        bindLong(18, message.createdAt)
    }

    /**
     * Reads a row shaped like SELECT_EMAIL_MESSAGE at positions 0 to 18, where a non-zero integer
     * reads as true.
     */
    private fun SQLiteStatement.readEmailMessage(): EmailMessageRecord {
        return EmailMessageRecord(
            id = getLong(0),
            accountUid = getText(1),
            messageUid = getText(2),
            internetMessageId = getText(3),
            folder = getText(4),
            fromAddress = getText(5),
            fromName = getText(6),
            toAddresses = getText(7),
            subject = getText(8),
            dateSent = getLong(9),
            snippet = getText(10),
            bodyText = getText(11),
            hasAttachment = getLong(12) != 0L,
            attachmentNames = getText(13),
            category = getText(14),
            urgency = getText(15),
            reviewed = getLong(16) != 0L,
            headersHash = getText(17),
            createdAt = getLong(18),
        )
    }

    /**
     * Positions follow the SELECT list in latestEmailReport.
     */
    private fun SQLiteStatement.readEmailReport(): EmailReportRecord {
        return EmailReportRecord(
            id = getLong(0),
            windowStart = getLong(1),
            windowEnd = getLong(2),
            screenMarkdown = getText(3),
            spokenMarkdown = getText(4),
            messageUids = getText(5),
            createdAt = getLong(6),
        )
    }

    /**
     * Binds seven parameters in the order of saveEmailDraft's INSERT; the UPDATE there binds its
     * own.
     */
    private fun SQLiteStatement.bindEmailDraft(draft: EmailDraftRecord) {
        bindText(1, draft.messageUid)
        bindText(2, draft.toAddress)
        bindText(3, draft.subject)
        bindText(4, draft.body)
        bindText(5, draft.status)
        bindLong(6, draft.createdAt)
        bindLong(7, draft.updatedAt)
    }

    /**
     * Positions follow the SELECT list in emailDraftFor.
     */
    private fun SQLiteStatement.readEmailDraft(): EmailDraftRecord {
        return EmailDraftRecord(
            id = getLong(0),
            messageUid = getText(1),
            toAddress = getText(2),
            subject = getText(3),
            body = getText(4),
            status = getText(5),
            createdAt = getLong(6),
            updatedAt = getLong(7),
        )
    }

    /**
     * Used for the nullable timestamp columns last_synced_at and last_reply_at.
     */
    private fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
        if (value == null) bindNull(index) else bindLong(index, value)
    }

    /**
     * isNull is checked first because getLong on a NULL column gives 0, not null.
     */
    private fun SQLiteStatement.longOrNull(index: Int): Long? {
        return if (isNull(index)) null else getLong(index)
    }

    /**
     * Scores each stored site against the query terms. A term matches when it appears as a whole
     * word in any normalized field. The score is 100 per matching term, plus 20 when all terms
     * match, plus 1000 when one field equals the terms joined by spaces. Sites with no matching
     * term are dropped.
     */
    private fun rankedWebsites(query: String): List<Pair<WebsiteRecord, Int>> {
        val terms = siteSearchTerms(query)
        if (terms.isEmpty()) return emptyList()
        // Only the first 500 sites in listWebsites order are scored. The result is sorted by the
        // comparator chain built around RankedWebsitesByScoreDescending, and resolveWebsite and
        // searchWebsites rely on it putting the highest score first.
        return listWebsites(MAX_WEBSITE_LIMIT).mapNotNull { site ->
            val haystack = listOf(
                site.nom,
                site.prononciation,
                site.aliases,
                site.mots_cles,
                site.description,
                site.categorie,
                site.url,
            ).map(::normalizeSiteText).filter { it.isNotBlank() }
            // A match is exact when one whole field equals the query terms joined by single
            // spaces, after stop words and short words were removed.
            val exact = haystack.any { it == terms.joinToString(" ") }
            // Padding both sides with spaces makes the test whole-word: 'art' matches in 'musee d
            // art' but not in 'carte'.
            val matches = terms.count { term ->
                haystack.any { value -> " $value ".contains(" $term ") }
            }
            if (matches == 0) null else {
                // For the query 'ouvre la météo marine' the terms are 'meteo' and 'marine'. A site
                // named 'Météo Marine' scores 1000 + 200 + 20 = 1220, and a site with only 'meteo'
                // in its keywords scores 100.
                val score = (if (exact) 1000 else 0) + (matches * 100) + if (matches == terms.size) 20 else 0
                site to score
            }
        }.sortedWith(RankedWebsitesThenByName(RankedWebsitesThenByVisitsDescending(RankedWebsitesByScoreDescending())))
    }

    /**
     * Turns a query into distinct search words by normalizing it, splitting on spaces and dropping
     * words under three characters and common command words. 'Ouvre-moi le site Météo' gives
     * ['meteo']: 'ouvre', 'moi' and 'site' are stop words, and 'le' is too short. A query of only
     * such words gives an empty list.
     */
    private fun siteSearchTerms(query: String): List<String> {
        val stopWords = setOf(
            "ouvre", "ouvrir", "ouvrirait", "site", "sites", "web", "internet",
            "le", "la", "les", "de", "du", "des", "un", "une", "sur", "chez",
            "moi", "mon", "ma", "mes", "please", "stp", "s il", "plait",
        )
        return normalizeSiteText(query)
            .split(' ')
            .filter { term -> term.length >= 3 && term !in stopWords }
            .distinct()
    }

    /**
     * Lower-cases with Locale.ROOT, decomposes with NFD and strips the combining marks, then turns
     * every run of characters that are neither letters nor digits into one space. '
     * Café-Théâtre.fr ' becomes 'cafe theatre fr'.
     */
    private fun normalizeSiteText(value: String): String {
        return Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }

    private fun websiteHostCandidate(value: String): String? {
        val trimmed = value.trim()
        val candidate = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val host = runCatching { URI(candidate) }.getOrNull()?.host
            ?.lowercase(Locale.ROOT)?.removePrefix("www.")
            ?: return null
        if (!trimmed.contains("://") && !host.contains('.')) return null
        return normalizeSiteText(host)
    }

    private fun canonicalWebUrl(raw: String): String? {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        return "$scheme://$host/"
    }

    /**
     * Runs a plain insert with no conflict clause, so the UNIQUE constraints on uid and url reject
     * a second site with the same canonical URL. Callers read the new id from last_insert_rowid
     * themselves.
     */
    private fun insertWebsite(website: WebsiteRecord) {
        connection.prepare(
            "INSERT INTO sites_web(uid,nom,prononciation,aliases,mots_cles," +
                "description,categorie,url,visit_count,last_visited,is_seed) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?)",
        ).use { statement ->
            statement.bindText(1, website.uid)
            statement.bindText(2, website.nom)
            statement.bindText(3, website.prononciation)
            statement.bindText(4, website.aliases)
            statement.bindText(5, website.mots_cles)
            statement.bindText(6, website.description)
            statement.bindText(7, website.categorie)
            statement.bindText(8, website.url)
            statement.bindLong(9, website.visitCount)
            // last_visited is bound as NULL for a site that was never visited.
            website.lastVisited?.let { statement.bindLong(10, it) } ?: statement.bindNull(10)
            statement.bindLong(11, if (website.isSeed) 1 else 0)
            statement.step()
        }
    }

    /**
     * Positions follow the SELECT lists in listWebsites, getWebsite and seedDefaultWebsites.
     * lastVisited stays null for a NULL column instead of becoming 0.
     */
    private fun SQLiteStatement.readWebsite(): WebsiteRecord {
        return WebsiteRecord(
            id = getLong(0),
            uid = getText(1),
            nom = getText(2),
            prononciation = getText(3),
            aliases = getText(4),
            mots_cles = getText(5),
            description = getText(6),
            categorie = getText(7),
            url = getText(8),
            visitCount = getLong(9),
            lastVisited = if (isNull(10)) null else getLong(10),
            isSeed = getLong(11) != 0L,
        )
    }

    /**
     * Runs a website query with one text parameter and returns the first row, or null.
     */
    private fun queryWebsite(sql: String, value: String): WebsiteRecord? {
        return connection.prepare(sql).use { statement ->
            statement.bindText(1, value)
            if (statement.step()) statement.readWebsite() else null
        }
    }

    /**
     * Adds a fixed set of sites marked is_seed, each only when no row has the same url, so running
     * at every open adds the missing ones without duplicates. The uids come from
     * UUID.nameUUIDFromBytes, a name-based UUID, so each default gets the same uid on every run.
     */
    private fun seedDefaultWebsites() {
        val defaults = listOf(
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:houra".toByteArray()).toString(),
                nom = "Houra",
                prononciation = "ou-ra",
                aliases = "oura, hourra, houra.fr, hourra.fr, oura.com",
                mots_cles = "courses, livraison de courses, supermarché alimentaire",
                description = "Courses alimentaires en ligne avec livraison à domicile.",
                categorie = "Courses",
                url = "https://www.houra.fr/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:amazon".toByteArray()).toString(),
                nom = "Amazon",
                prononciation = "a-ma-zon",
                aliases = "amazon.fr, amazone",
                mots_cles = "achats, boutique, livres, produits",
                description = "Site de commerce en ligne.",
                categorie = "Commerce",
                url = "https://www.amazon.fr/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:google".toByteArray()).toString(),
                nom = "Google",
                prononciation = "gou-gueul",
                aliases = "google.fr, gougle, gougueul",
                mots_cles = "recherche web, moteur de recherche",
                description = "Moteur de recherche.",
                categorie = "Recherche",
                url = "https://www.google.com/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:youtube".toByteArray()).toString(),
                nom = "YouTube",
                prononciation = "you-tube",
                aliases = "youtube.fr, you tube",
                mots_cles = "vidéos, musique, chaînes",
                description = "Plateforme de vidéos.",
                categorie = "Vidéo",
                url = "https://www.youtube.com/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:wikipedia".toByteArray()).toString(),
                nom = "Wikipédia",
                prononciation = "wiki-pé-dia",
                aliases = "wikipedia, fr.wikipedia.org",
                mots_cles = "encyclopédie, informations",
                description = "Encyclopédie collaborative.",
                categorie = "Information",
                url = "https://fr.wikipedia.org/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:sncf-connect".toByteArray()).toString(),
                nom = "SNCF Connect",
                prononciation = "ès-èn-cé-èf connect",
                aliases = "sncf, sncf connect",
                mots_cles = "train, billets, horaires, voyage",
                description = "Billets et horaires de train.",
                categorie = "Transport",
                url = "https://www.sncf-connect.com/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:doctolib".toByteArray()).toString(),
                nom = "Doctolib",
                prononciation = "doc-to-lib",
                aliases = "docto lib",
                mots_cles = "médecin, santé, rendez-vous médical",
                description = "Recherche de professionnels de santé et rendez-vous.",
                categorie = "Santé",
                url = "https://www.doctolib.fr/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:leboncoin".toByteArray()).toString(),
                nom = "Leboncoin",
                prononciation = "le bon coin",
                aliases = "le bon coin, boncoin",
                mots_cles = "annonces, petites annonces, occasion",
                description = "Petites annonces entre particuliers et professionnels.",
                categorie = "Annonces",
                url = "https://www.leboncoin.fr/",
                isSeed = true,
            ),
            WebsiteRecord(
                uid = UUID.nameUUIDFromBytes("proappli:site:impots".toByteArray()).toString(),
                nom = "Impots.gouv.fr",
                prononciation = "impôts gouv",
                aliases = "impots gouv, impôts.gouv.fr",
                mots_cles = "impôts, déclaration, administration",
                description = "Portail officiel des finances publiques.",
                categorie = "Administration",
                url = "https://www.impots.gouv.fr/",
                isSeed = true,
            ),
        )
        // The check is on url, not uid. A seed whose stored url no longer equals its default url
        // is not found by this lookup.
        defaults.forEach { site ->
            val existing = queryWebsite(
                "SELECT id,uid,nom,prononciation,aliases,mots_cles," +
                    "description,categorie,url,visit_count,last_visited,is_seed " +
                    "FROM sites_web WHERE url=?",
                site.url,
            )
            if (existing == null) insertWebsite(site)
        }
    }

    /**
     * Binds a uid and a clamped limit to a contact query with two parameters; search's uid
     * fallback uses it.
     */
    private fun queryRows(sql: String, uid: String, limit: Int): List<ContactRecord> {
        val values = mutableListOf<ContactRecord>()
        connection.prepare(sql).use { statement ->
            statement.bindText(1, uid)
            statement.bindLong(2, limit.coerceIn(1, MAX_LIMIT).toLong())
            while (statement.step()) values += statement.readContact()
        }
        return values
    }

    /**
     * Binds one uid and returns the first contact row, or null.
     */
    private fun queryOne(sql: String, uid: String): ContactRecord? {
        return connection.prepare(sql).use { statement ->
            statement.bindText(1, uid)
            if (statement.step()) statement.readContact() else null
        }
    }

    /**
     * Column order follows SELECT_CONTACT and the explicit lists in search. The tag list comes
     * from contactTags, a separate query keyed by the uid in column 1.
     */
    private fun SQLiteStatement.readContact(): ContactRecord {
        return ContactRecord(
            id = getLong(0),
            uid = getText(1),
            civilite = getText(2),
            nom = getText(3),
            prenom = getText(4),
            entreprise = getText(5),
            type = getText(6),
            rue = getText(7),
            codepostal = getText(8),
            ville = getText(9),
            code_pays = getText(10),
            complement_adresse = getText(11),
            email = getText(12),
            notes = getText(13),
            tel_mobile = getText(14),
            tel_fixe = getText(15),
            tags = contactTags(getText(1)),
        )
    }

    /**
     * Binds the contact fields in the table's column order. With includeUid, the uid takes
     * parameter 1 and civilite through tel_fixe take 2 to 15, as the INSERT expects. Without it
     * they take 1 to 14, and the caller binds the WHERE uid at 15.
     */
    private fun SQLiteStatement.bindContact(
        contact: ContactRecord,
        includeUid: Boolean,
    ) {
        var index = 1
        if (includeUid) {
            bindText(index, contact.uid)
            index += 1
        }
        bindText(index++, contact.civilite)
        bindText(index++, contact.nom)
        bindText(index++, contact.prenom)
        bindText(index++, contact.entreprise)
        bindText(index++, contact.type)
        bindText(index++, contact.rue)
        bindText(index++, contact.codepostal)
        bindText(index++, contact.ville)
        bindText(index++, contact.code_pays)
        bindText(index++, contact.complement_adresse)
        bindText(index++, contact.email)
        bindText(index++, contact.notes)
        bindText(index++, contact.tel_mobile)
        bindText(index, contact.tel_fixe)
    }

    private fun exec(
        sql: String,
        bind: (SQLiteStatement) -> Unit = {},
    ) {
        connection.prepare(sql).use { statement ->
            bind(statement)
            statement.step()
        }
    }

    /**
     * Runs block between BEGIN IMMEDIATE and COMMIT and returns its value. IMMEDIATE takes the
     * write lock at the start, so the block never has to upgrade from a read lock midway. On any
     * exception ROLLBACK is tried, its own failure is dropped, and the original error is rethrown.
     * Calls must not nest, because SQLite rejects BEGIN inside an open transaction.
     */
    private fun <T> transaction(block: () -> T): T {
        exec("BEGIN IMMEDIATE")
        return try {
            block().also { exec("COMMIT") }
        } catch (error: Throwable) {
            runCatching { exec("ROLLBACK") }
            throw error
        }
    }

    /**
     * Returns the first column of the first row as a Long, or null when no row comes back. A NULL
     * value reads as 0 through getLong.
     */
    private fun scalarLong(sql: String): Long? {
        return connection.prepare(sql).use { statement ->
            if (statement.step()) statement.getLong(0) else null
        }
    }

    /**
     * Unlike scalarLong, a NULL value also gives null here. prepareSchema relies on this to treat
     * a missing schema stamp as version 0.
     */
    private fun scalarText(sql: String): String? {
        return connection.prepare(sql).use { statement ->
            if (!statement.step() || statement.isNull(0)) null else statement.getText(0)
        }
    }

    /**
     * Returns a copy with every text field trimmed, the country code upper-cased (' fr ' becomes
     * 'FR') and the tags passed through cleanContactTags. id and uid are copied unchanged.
     */
    private fun cleaned(contact: ContactRecord): ContactRecord {
        return contact.copy(
            civilite = contact.civilite.trim(),
            nom = contact.nom.trim(),
            prenom = contact.prenom.trim(),
            entreprise = contact.entreprise.trim(),
            type = contact.type.trim(),
            rue = contact.rue.trim(),
            codepostal = contact.codepostal.trim(),
            ville = contact.ville.trim(),
            code_pays = contact.code_pays.trim().uppercase(Locale.ROOT),
            complement_adresse = contact.complement_adresse.trim(),
            email = contact.email.trim(),
            notes = contact.notes.trim(),
            tel_mobile = contact.tel_mobile.trim(),
            tel_fixe = contact.tel_fixe.trim(),
            tags = cleanContactTags(contact.tags),
        )
    }

    /**
     * Trims each tag, cuts it to 64 characters, drops blanks and keeps only the first tag of each
     * normalized form, in input order. ['Pro', ' pro ', 'Élève', 'eleve'] gives ['Pro', 'Élève'].
     */
    private fun cleanContactTags(values: List<String>): List<String> {
        val seen = LinkedHashSet<String>()
        return values
            .map { it.trim().take(MAX_TAG_LENGTH) }
            .filter { it.isNotBlank() }
            .filter { seen.add(normalizeContactTag(it)) }
    }

    /**
     * Returns true when any of name, first name, company, e-mail or either phone is non-blank.
     * Civility, type, address and notes do not count.
     */
    private fun hasContactIdentity(contact: ContactRecord): Boolean {
        return contact.nom.isNotBlank() ||
            contact.prenom.isNotBlank() ||
            contact.entreprise.isNotBlank() ||
            contact.email.isNotBlank() ||
            contact.tel_mobile.isNotBlank() ||
            contact.tel_fixe.isNotBlank()
    }

    // Doublon : même uid, même e-mail, ou même nom avec au moins un numéro commun.
    private fun isDuplicateImport(candidate: ContactRecord): Boolean {
        // A known uid is a duplicate at once. This check also keeps the later INSERT from hitting
        // the UNIQUE constraint on uid.
        if (candidate.uid.isNotBlank() && get(candidate.uid) != null) return true
        val email = candidate.email.trim().lowercase(Locale.ROOT)
        // Phones are compared by digits only. '06 12 34 56 78' and '06.12.34.56.78' both give
        // '0612345678', while '+33 6 12 34 56 78' gives '33612345678' and does not match them.
        val phones = listOf(candidate.tel_mobile, candidate.tel_fixe)
            .map { value -> value.filter { it.isDigit() } }
            .filter { it.isNotBlank() }
            .toSet()
        // The name is built as first name, surname, company and then normalized, so 'Élodie
        // EXEMPLE' and 'elodie exemple' compare equal.
        val displayName = normalizeContactTag(
            listOf(candidate.prenom, candidate.nom, candidate.entreprise)
                .filter { it.isNotBlank() }
                .joinToString(" "),
        )
        // Without an e-mail, the name-and-phone rule needs both parts. A candidate missing either
        // cannot match, so the table scan is skipped.
        if (email.isBlank() && (phones.isEmpty() || displayName.isBlank())) return false
        // Every stored contact is scanned for each candidate, so an import reads about batch size
        // times table size rows.
        return connection.prepare(
            "SELECT nom,prenom,entreprise,email,tel_mobile,tel_fixe FROM contacts",
        ).use { statement ->
            while (statement.step()) {
                val existingEmail = statement.getText(3).trim().lowercase(Locale.ROOT)
                // Equal e-mails are enough for a duplicate, whatever the names are.
                if (email.isNotBlank() && existingEmail == email) return@use true
                if (phones.isNotEmpty() && displayName.isNotBlank()) {
                    val existingName = normalizeContactTag(
                        listOf(statement.getText(1), statement.getText(0), statement.getText(2))
                            .filter { it.isNotBlank() }
                            .joinToString(" "),
                    )
                    if (existingName == displayName) {
                        val existingPhones = listOf(statement.getText(4), statement.getText(5))
                            .map { value -> value.filter { it.isDigit() } }
                            .filter { it.isNotBlank() }
                            .toSet()
                        // One shared number is enough, even when a mobile number is stored as the
                        // other contact's landline.
                        if (phones.intersect(existingPhones).isNotEmpty()) return@use true
                    }
                }
            }
            false
        }
    }

    /**
     * Uses the same normalization as normalizeSiteText. It defines when two tags are the same tag
     * (the normalized_name key) and when two imported names are equal.
     */
    private fun normalizeContactTag(value: String): String {
        return Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }

    /**
     * Makes the contact's links match the given tags. All links are dropped, each cleaned tag is
     * found or created by its normalized name and linked again, and then the contact's tag FTS row
     * is rebuilt. It runs inside the callers' transactions.
     */
    private fun replaceContactTags(uid: String, values: List<String>) {
        exec("DELETE FROM contact_tag_links WHERE contact_uid=?") { statement ->
            statement.bindText(1, uid)
        }
        val now = System.currentTimeMillis()
        // Tags are cleaned again here, so a raw list gets the same trimming, truncation and
        // deduplication.
        cleanContactTags(values).forEach { label ->
            val normalized = normalizeContactTag(label)
            // A tag made only of punctuation, such as '!!!', normalizes to blank and is skipped.
            if (normalized.isBlank()) return@forEach
            // also returns the lookup result unchanged. The elvis branch below therefore runs only
            // for a tag that was not found and has just been inserted.
            val tagId = connection.prepare(
                "SELECT tag_id FROM contact_tags WHERE normalized_name=?",
            ).use { statement ->
                statement.bindText(1, normalized)
                if (statement.step()) statement.getLong(0) else null
            }.also { existing ->
                if (existing != null) {
                    // Reusing a tag moves it up in rememberedContactTags. Its label keeps the
                    // spelling it was first created with.
                    exec("UPDATE contact_tags SET last_used_at=? WHERE tag_id=?") { statement ->
                        statement.bindLong(1, now)
                        statement.bindLong(2, existing)
                    }
                } else {
                    // OR IGNORE covers the UNIQUE constraint on normalized_name. The id is then
                    // read back by that name, not from last_insert_rowid.
                    exec(
                        "INSERT OR IGNORE INTO contact_tags(" +
                            "label,normalized_name,created_at,last_used_at" +
                            ") VALUES(?,?,?,?)",
                    ) { statement ->
                        statement.bindText(1, label)
                        statement.bindText(2, normalized)
                        statement.bindLong(3, now)
                        statement.bindLong(4, now)
                    }
                }
            } ?: connection.prepare(
                "SELECT tag_id FROM contact_tags WHERE normalized_name=?",
            ).use { statement ->
                statement.bindText(1, normalized)
                check(statement.step()) { "L'étiquette n'a pas pu être mémorisée." }
                statement.getLong(0)
            }
            // OR IGNORE lets the (contact_uid, tag_id) primary key absorb a repeated link.
            exec("INSERT OR IGNORE INTO contact_tag_links(contact_uid,tag_id) VALUES(?,?)") { statement ->
                statement.bindText(1, uid)
                statement.bindLong(2, tagId)
            }
        }
        // This needs the contact row to exist, which holds because create and import call it after
        // their INSERT.
        syncContactTagsFts(uid)
    }

    /**
     * Returns the contact's labels sorted with ASCII case ignored. readContact calls it once per
     * row it reads.
     */
    private fun contactTags(uid: String): List<String> {
        val values = mutableListOf<String>()
        connection.prepare(
            "SELECT contact_tags.label FROM contact_tags " +
                "JOIN contact_tag_links ON contact_tag_links.tag_id=contact_tags.tag_id " +
                "WHERE contact_tag_links.contact_uid=? " +
                "ORDER BY contact_tags.label COLLATE NOCASE",
        ).use { statement ->
            statement.bindText(1, uid)
            while (statement.step()) values += statement.getText(0)
        }
        return values
    }

    /**
     * contacts_tags_fts is a standalone FTS5 table whose rowid is contacts.id, which lets search
     * join it to contacts. The row is deleted and, if the contact still has tags, written again
     * with the labels joined by spaces: ['Perso', 'Client VIP'] gives 'Perso Client VIP'.
     */
    private fun syncContactTagsFts(uid: String) {
        val rowId = connection.prepare("SELECT id FROM contacts WHERE uid=?").use { statement ->
            statement.bindText(1, uid)
            // use is inline, so this return leaves syncContactTagsFts itself. For an unknown uid
            // nothing changes, and the statement is still closed.
            if (!statement.step()) return
            statement.getLong(0)
        }
        connection.prepare("DELETE FROM contacts_tags_fts WHERE rowid=?").use { statement ->
            statement.bindLong(1, rowId)
            statement.step()
        }
        val tags = contactTags(uid)
        // A contact with no tags keeps no row here, so the tag stage of search cannot return it.
        if (tags.isEmpty()) return
        connection.prepare("INSERT INTO contacts_tags_fts(rowid,uid,tags) VALUES(?,?,?)").use { statement ->
            statement.bindLong(1, rowId)
            statement.bindText(2, uid)
            statement.bindText(3, tags.joinToString(" "))
            statement.step()
        }
    }

    /**
     * Rewrites the tag FTS row of every contact that has at least one link. It runs at each open,
     * so its cost grows with the number of tagged contacts.
     */
    private fun rebuildContactTagsFts() {
        val uids = mutableListOf<String>()
        connection.prepare(
            "SELECT DISTINCT contact_uid FROM contact_tag_links ORDER BY contact_uid",
        ).use { statement ->
            while (statement.step()) uids += statement.getText(0)
        }
        uids.forEach(::syncContactTagsFts)
    }

    /**
     * Makes the two default tags available. OR IGNORE on normalized_name means later opens leave
     * the existing rows, including their last_used_at, untouched.
     */
    private fun seedDefaultContactTags() {
        val now = System.currentTimeMillis()
        listOf("Perso", "Pro").forEach { label ->
            exec(
                "INSERT OR IGNORE INTO contact_tags(" +
                    "label,normalized_name,created_at,last_used_at" +
                    ") VALUES(?,?,?,?)",
            ) { statement ->
                statement.bindText(1, label)
                statement.bindText(2, normalizeContactTag(label))
                statement.bindLong(3, now)
                statement.bindLong(4, now)
            }
        }
    }

    /**
     * Creates the mail tables, indexes and triggers if they are absent. Every statement uses IF
     * NOT EXISTS, so later opens change nothing, and an existing table keeps its old columns.
     */
    private fun prepareEmailSchema() {
        exec("CREATE TABLE IF NOT EXISTS email_accounts(uid TEXT PRIMARY KEY,preset TEXT NOT NULL DEFAULT '',imap_host TEXT NOT NULL,imap_port INTEGER NOT NULL DEFAULT 993,imap_security TEXT NOT NULL DEFAULT 'TLS',smtp_host TEXT NOT NULL DEFAULT '',smtp_port INTEGER NOT NULL DEFAULT 587,smtp_security TEXT NOT NULL DEFAULT 'STARTTLS',username TEXT NOT NULL,auth_kind TEXT NOT NULL DEFAULT 'password',oauth_provider TEXT NOT NULL DEFAULT '',oauth_client_id TEXT NOT NULL DEFAULT '',enabled INTEGER NOT NULL DEFAULT 1,last_synced_at INTEGER)")
        // ON DELETE CASCADE removes an account's messages when the account row is deleted. It
        // takes effect because prepareSchema enables foreign_keys first.
        exec("CREATE TABLE IF NOT EXISTS email_messages(id INTEGER PRIMARY KEY AUTOINCREMENT,account_uid TEXT NOT NULL,message_uid TEXT NOT NULL,internet_message_id TEXT NOT NULL DEFAULT '',folder TEXT NOT NULL DEFAULT 'INBOX',from_addr TEXT NOT NULL DEFAULT '',from_name TEXT NOT NULL DEFAULT '',to_addrs TEXT NOT NULL DEFAULT '',subject TEXT NOT NULL DEFAULT '',date_sent INTEGER NOT NULL DEFAULT 0,snippet TEXT NOT NULL DEFAULT '',body_text TEXT NOT NULL DEFAULT '',has_attachment INTEGER NOT NULL DEFAULT 0,attachment_names TEXT NOT NULL DEFAULT '',category TEXT NOT NULL DEFAULT '',urgency TEXT NOT NULL DEFAULT '',reviewed INTEGER NOT NULL DEFAULT 0,headers_hash TEXT NOT NULL DEFAULT '',created_at INTEGER NOT NULL,UNIQUE(account_uid,message_uid),FOREIGN KEY(account_uid) REFERENCES email_accounts(uid) ON DELETE CASCADE)")
        // This is an external-content FTS5 table: it holds only the index and reads text from
        // email_messages by id. The three triggers below keep it in step, and the 'delete' command
        // needs the old values to remove the right terms. With remove_diacritics 2, 'évènement'
        // and 'evenement' index alike.
        exec("CREATE VIRTUAL TABLE IF NOT EXISTS email_messages_fts USING fts5(id UNINDEXED,subject,from_addr,from_name,body_text,content='email_messages',content_rowid='id',tokenize='unicode61 remove_diacritics 2')")
        exec("CREATE TRIGGER IF NOT EXISTS email_messages_ai AFTER INSERT ON email_messages BEGIN INSERT INTO email_messages_fts(rowid,subject,from_addr,from_name,body_text) VALUES(new.id,new.subject,new.from_addr,new.from_name,new.body_text); END")
        exec("CREATE TRIGGER IF NOT EXISTS email_messages_ad AFTER DELETE ON email_messages BEGIN INSERT INTO email_messages_fts(email_messages_fts,rowid,subject,from_addr,from_name,body_text) VALUES('delete',old.id,old.subject,old.from_addr,old.from_name,old.body_text); END")
        exec("CREATE TRIGGER IF NOT EXISTS email_messages_au AFTER UPDATE ON email_messages BEGIN INSERT INTO email_messages_fts(email_messages_fts,rowid,subject,from_addr,from_name,body_text) VALUES('delete',old.id,old.subject,old.from_addr,old.from_name,old.body_text); INSERT INTO email_messages_fts(rowid,subject,from_addr,from_name,body_text) VALUES(new.id,new.subject,new.from_addr,new.from_name,new.body_text); END")
        exec("CREATE TABLE IF NOT EXISTS email_senders(email TEXT PRIMARY KEY,display_name TEXT NOT NULL DEFAULT '',first_seen INTEGER NOT NULL DEFAULT 0,last_seen INTEGER NOT NULL DEFAULT 0,exchange_count INTEGER NOT NULL DEFAULT 0,last_reply_at INTEGER,avg_reply_minutes INTEGER NOT NULL DEFAULT 0,summary_markdown TEXT NOT NULL DEFAULT '',summary_up_to INTEGER NOT NULL DEFAULT 0,manual_note TEXT NOT NULL DEFAULT '')")
        exec("CREATE TABLE IF NOT EXISTS email_rules(id INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,pattern TEXT NOT NULL,action TEXT NOT NULL DEFAULT '',source TEXT NOT NULL DEFAULT 'manuel',confidence INTEGER NOT NULL DEFAULT 100,enabled INTEGER NOT NULL DEFAULT 1,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)")
        // This index is the conflict target that ON CONFLICT(kind,pattern,source) in saveEmailRule
        // requires.
        exec("CREATE UNIQUE INDEX IF NOT EXISTS email_rules_unique ON email_rules(kind,pattern,source)")
        exec("CREATE TABLE IF NOT EXISTS email_reports(id INTEGER PRIMARY KEY AUTOINCREMENT,window_start INTEGER NOT NULL,window_end INTEGER NOT NULL,screen_markdown TEXT NOT NULL DEFAULT '',spoken_markdown TEXT NOT NULL DEFAULT '',message_uids TEXT NOT NULL DEFAULT '',created_at INTEGER NOT NULL)")
        exec("CREATE TABLE IF NOT EXISTS email_drafts(id INTEGER PRIMARY KEY AUTOINCREMENT,message_uid TEXT NOT NULL DEFAULT '',to_addr TEXT NOT NULL DEFAULT '',subject TEXT NOT NULL DEFAULT '',body TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT 'brouillon',created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)")
        // This index serves the message_uid lookups in saveEmailDraft and emailDraftFor.
        exec("CREATE INDEX IF NOT EXISTS email_drafts_by_message ON email_drafts(message_uid)")
        exec("CREATE TABLE IF NOT EXISTS email_corrections(id INTEGER PRIMARY KEY AUTOINCREMENT,message_uid TEXT NOT NULL DEFAULT '',kind TEXT NOT NULL,value TEXT NOT NULL DEFAULT '',created_at INTEGER NOT NULL)")
        exec("CREATE TABLE IF NOT EXISTS email_agenda_events(id INTEGER PRIMARY KEY AUTOINCREMENT,source TEXT NOT NULL,source_uid TEXT NOT NULL DEFAULT '',title TEXT NOT NULL DEFAULT '',start_at INTEGER NOT NULL,end_at INTEGER NOT NULL,client_ref TEXT NOT NULL DEFAULT '',updated_at INTEGER NOT NULL,UNIQUE(source,source_uid))")
    }

    /**
     * Builds or checks the schema on the fresh connection. Its statements run outside any
     * transaction, so each one commits on its own. The version check comes before any table
     * creation, so a database stamped higher than SCHEMA_VERSION throws and is left as it is; a
     * missing stamp counts as 0.
     */
    private fun prepareSchema() {
        // SQLite keeps foreign_keys per connection and has it off by default, so it is set on each
        // open. The cascades declared below depend on it.
        exec("PRAGMA foreign_keys=ON")
        // Uses the rollback journal that is deleted when each transaction ends.
        exec("PRAGMA journal_mode=DELETE")
        exec("CREATE TABLE IF NOT EXISTS contacts_meta(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
        val version = scalarText(
            "SELECT value FROM contacts_meta WHERE key='schema_version'",
        )?.toIntOrNull() ?: 0
        require(version <= SCHEMA_VERSION) {
            "Base de données créée par une version plus récente de l'application."
        }
        exec("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY AUTOINCREMENT,uid TEXT NOT NULL UNIQUE,civilite TEXT NOT NULL DEFAULT '',nom TEXT NOT NULL DEFAULT '',prenom TEXT NOT NULL DEFAULT '',entreprise TEXT NOT NULL DEFAULT '',type TEXT NOT NULL DEFAULT '',rue TEXT NOT NULL DEFAULT '',codepostal TEXT NOT NULL DEFAULT '',ville TEXT NOT NULL DEFAULT '',code_pays TEXT NOT NULL DEFAULT '',complement_adresse TEXT NOT NULL DEFAULT '',email TEXT NOT NULL DEFAULT '',notes TEXT NOT NULL DEFAULT '',tel_mobile TEXT NOT NULL DEFAULT '',tel_fixe TEXT NOT NULL DEFAULT '')")
        exec("CREATE TABLE IF NOT EXISTS contact_tags(tag_id INTEGER PRIMARY KEY AUTOINCREMENT,label TEXT NOT NULL,normalized_name TEXT NOT NULL UNIQUE,created_at INTEGER NOT NULL,last_used_at INTEGER NOT NULL)")
        exec("CREATE TABLE IF NOT EXISTS contact_tag_links(contact_uid TEXT NOT NULL,tag_id INTEGER NOT NULL,PRIMARY KEY(contact_uid,tag_id),FOREIGN KEY(contact_uid) REFERENCES contacts(uid) ON DELETE CASCADE,FOREIGN KEY(tag_id) REFERENCES contact_tags(tag_id) ON DELETE CASCADE)")
        exec("CREATE INDEX IF NOT EXISTS contact_tag_links_by_tag ON contact_tag_links(tag_id,contact_uid)")
        // This table has no content= option, so it holds its own copy of the tag text and has no
        // triggers. replaceContactTags, delete and rebuildContactTagsFts maintain it.
        exec("CREATE VIRTUAL TABLE IF NOT EXISTS contacts_tags_fts USING fts5(uid UNINDEXED,tags,tokenize='unicode61 remove_diacritics 2')")
        exec("CREATE TABLE IF NOT EXISTS sites_web(id INTEGER PRIMARY KEY AUTOINCREMENT,uid TEXT NOT NULL UNIQUE,nom TEXT NOT NULL,prononciation TEXT NOT NULL DEFAULT '',aliases TEXT NOT NULL DEFAULT '',mots_cles TEXT NOT NULL DEFAULT '',description TEXT NOT NULL DEFAULT '',categorie TEXT NOT NULL DEFAULT '',url TEXT NOT NULL UNIQUE,visit_count INTEGER NOT NULL DEFAULT 0,last_visited INTEGER,is_seed INTEGER NOT NULL DEFAULT 0)")
        exec("CREATE INDEX IF NOT EXISTS sites_web_visits ON sites_web(visit_count DESC,last_visited DESC)")
        // contacts_fts indexes every text column of contacts with diacritics removed, and the
        // three triggers that follow keep it in step with the table.
        exec("CREATE VIRTUAL TABLE IF NOT EXISTS contacts_fts USING fts5(uid UNINDEXED,civilite,nom,prenom,entreprise,type,rue,codepostal,ville,code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe,content='contacts',content_rowid='id',tokenize='unicode61 remove_diacritics 2')")
        exec("CREATE TRIGGER IF NOT EXISTS contacts_ai AFTER INSERT ON contacts BEGIN INSERT INTO contacts_fts(rowid,uid,civilite,nom,prenom,entreprise,type,rue,codepostal,ville,code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe) VALUES(new.id,new.uid,new.civilite,new.nom,new.prenom,new.entreprise,new.type,new.rue,new.codepostal,new.ville,new.code_pays,new.complement_adresse,new.email,new.notes,new.tel_mobile,new.tel_fixe); END")
        exec("CREATE TRIGGER IF NOT EXISTS contacts_ad AFTER DELETE ON contacts BEGIN INSERT INTO contacts_fts(contacts_fts,rowid,uid,civilite,nom,prenom,entreprise,type,rue,codepostal,ville,code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe) VALUES('delete',old.id,old.uid,old.civilite,old.nom,old.prenom,old.entreprise,old.type,old.rue,old.codepostal,old.ville,old.code_pays,old.complement_adresse,old.email,old.notes,old.tel_mobile,old.tel_fixe); END")
        exec("CREATE TRIGGER IF NOT EXISTS contacts_au AFTER UPDATE ON contacts BEGIN INSERT INTO contacts_fts(contacts_fts,rowid,uid,civilite,nom,prenom,entreprise,type,rue,codepostal,ville,code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe) VALUES('delete',old.id,old.uid,old.civilite,old.nom,old.prenom,old.entreprise,old.type,old.rue,old.codepostal,old.ville,old.code_pays,old.complement_adresse,old.email,old.notes,old.tel_mobile,old.tel_fixe); INSERT INTO contacts_fts(rowid,uid,civilite,nom,prenom,entreprise,type,rue,codepostal,ville,code_pays,complement_adresse,email,notes,tel_mobile,tel_fixe) VALUES(new.id,new.uid,new.civilite,new.nom,new.prenom,new.entreprise,new.type,new.rue,new.codepostal,new.ville,new.code_pays,new.complement_adresse,new.email,new.notes,new.tel_mobile,new.tel_fixe); END")
        prepareEmailSchema()
        seedDefaultContactTags()
        // This runs after the tables and default tags exist, and brings contacts_tags_fts into
        // line with contact_tag_links.
        rebuildContactTagsFts()
        // The version stamp is written only after every earlier step has succeeded, and OR REPLACE
        // overwrites the stored value.
        exec("INSERT OR REPLACE INTO contacts_meta(key,value) VALUES('schema_version','$SCHEMA_VERSION')")
        seedDefaultWebsites()
    }

    companion object {
        /**
         * prepareSchema compares this with the stored stamp. A database stamped with a higher
         * number refuses to open.
         */
        const val SCHEMA_VERSION = 4
        /**
         * Each query clamps its limit into 1..MAX, so callers can pass any Int.
         */
        private const val DEFAULT_LIMIT = 50
        private const val MAX_LIMIT = 500
        private const val DEFAULT_TAG_LIMIT = 100
        /**
         * Tags longer than this are cut, not rejected, before they are compared or stored.
         */
        private const val MAX_TAG_LENGTH = 64
        private const val MAX_TAG_LIMIT = 500
        private const val DEFAULT_WEBSITE_LIMIT = 50
        private const val MAX_WEBSITE_LIMIT = 500
        /**
         * The column order here is the index order readContact uses, so adding a column means
         * updating both.
         */
        private const val SELECT_CONTACT =
            "SELECT id,uid,civilite,nom,prenom,entreprise,type,rue,codepostal," +
                "ville,code_pays,complement_adresse,email,notes,tel_mobile," +
                "tel_fixe FROM contacts"
        /**
         * The column order here matches readEmailMessage's indices 0 to 18 and the m. list in
         * searchEmailMessages.
         */
        private const val SELECT_EMAIL_MESSAGE =
            "SELECT id,account_uid,message_uid,internet_message_id,folder," +
                "from_addr,from_name,to_addrs,subject,date_sent,snippet," +
                "body_text,has_attachment,attachment_names,category,urgency," +
                "reviewed,headers_hash,created_at FROM email_messages"
        private val EMAIL_TABLES = setOf(
            "email_accounts",
            "email_messages",
            "email_senders",
            "email_rules",
            "email_reports",
            "email_drafts",
            "email_corrections",
            "email_agenda_events",
        )

        /**
         * Opens the database file through the driver (by default the bundled SQLite build),
         * prepares the schema and returns the instance. If schema preparation throws, the
         * connection is closed, any close error is ignored, and the original error propagates, so
         * a failed open leaves no connection open.
         */
        fun open(
            path: String,
            driver: SQLiteDriver = BundledSQLiteDriver(),
            onChanged: (() -> Unit)? = null,
        ): ApplicationDatabase {
            val connection = driver.open(path)
            return try {
                // prepareSchema runs before the instance is returned, so no other thread can reach
                // it yet, and the unsynchronized private calls it makes cannot overlap with other
                // calls.
                ApplicationDatabase(connection, onChanged).also { database ->
                    database.prepareSchema()
                }
            } catch (error: Throwable) {
                runCatching { connection.close() }
                throw error
            }
        }
    }
}
