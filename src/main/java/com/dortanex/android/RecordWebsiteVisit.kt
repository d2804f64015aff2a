/*
 * Records a visited URL in the "monapp" application database.
 */
package com.dortanex.android

internal fun DortanexRuntime.recordWebsiteVisit(url: String) {
	applicationDatabaseFor("monapp").recordWebsiteVisit(url)
}
