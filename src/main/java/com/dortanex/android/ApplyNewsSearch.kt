/*
 * Saves a news query and its articles on the runtime together.
 */
package com.dortanex.android

import com.dortanex.core.NewsArticle

suspend fun DortanexRuntime.applyNewsSearch(query: String, articles: List<NewsArticle>) {
    newsQuery = query
    newsArticles = articles
}
