/*
 * Resolves a query to a website URL via the "monapp" database, or null.
 */
package com.dortanex.android

internal fun DortanexRuntime.resolveWebsiteUrl(query: String): String? =
	applicationDatabaseFor("monapp").resolveWebsite(query)?.url
