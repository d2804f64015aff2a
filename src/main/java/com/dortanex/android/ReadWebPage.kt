package com.dortanex.android

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/** The web page panel's Read this page: the page's body text, read aloud as a project's web page is. */
internal suspend fun DortanexRuntime.readWebPage(url: String) {
    val text = runCatching {
        val html = client.get(url).bodyAsText()
        withContext(Dispatchers.Default) { Jsoup.parse(html).body()?.text().orEmpty() }
    }.getOrElse { return }
    speakText(text)
}
