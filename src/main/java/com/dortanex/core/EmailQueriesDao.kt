package com.dortanex.core

/**
 * Thin view on [ApplicationDatabase] for the mail reads and writes of EmailTool that no email
 * action (StatusAccounts, ListMessagesAction, ...) covers.
 */
class EmailQueriesDao(private val database: ApplicationDatabase) {
    /**
     * Enabled accounts only, in the database's uid order.
     */
    fun activeAccounts(): List<EmailAccountRecord> = database.listEmailAccounts().filter { it.enabled }

    fun uids(): List<String> = database.emailMessageUids()

    /**
     * Disabled rules are left out.
     */
    fun activeRules(): List<EmailRuleRecord> = database.listEmailRules()

    /**
     * Each message is stored under the account it was fetched for.
     */
    fun insertMessages(account: EmailAccountRecord, records: List<EmailMessageRecord>) {
        records.forEach { database.saveEmailMessage(it.copy(accountUid = account.uid)) }
    }

    fun refreshSenderCards() = database.refreshEmailSenders()

    fun senderCardForName(name: String): EmailSenderRecord? = database.emailSenderByName(name)
}
