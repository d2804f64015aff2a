/*
 * Shows a project page in a WebView by answering requests for a virtual https host from the
 * project's own content. The update block loads the page URL, and the client's
 * shouldInterceptRequest maps each path on that host back to a relative path, resolves it through
 * resolveUri and streams the result. The requested page itself is read whole and passed through
 * ProjectWebDocument.render together with the text of its same-named .css and .js files, while
 * other files stream directly.
 */
package com.dortanex.android.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.dortanex.core.ProjectPaths
import com.dortanex.core.ProjectWebDocument

/**
 * A WebView that renders a project's own files. Pages are served from a virtual
 * https origin that is mapped onto the project's files by intercepting requests,
 * so relative URLs resolve against the project.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ProjectWebView(
    pagePath: String,
    resolveUri: (relativePath: String) -> Uri?,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Direct file and content access are off, so project files reach the page through
                // the interception below.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        val url = request.url
                        if (url.host != VIRTUAL_HOST) return null // foreign URLs load normally
                        val relative = url.path?.trimStart('/') ?: return null
                        val uri = resolveUri(relative) ?: return null
                        // Returning null when a path doesn't resolve or its stream can't be opened
                        // leaves the request to the WebView's default loading.
                        val stream = runCatching {
                            context.contentResolver.openInputStream(uri)
                        }.getOrNull() ?: return null
                        val mime = ProjectPaths.mimeType(relative)
                        // The page itself gets its own stylesheet and script (same name, .css and
                        // .js) written into it.
                        if (relative == pagePath) {
                            // For page a/index.html this reads a/index.css and a/index.js, and a
                            // file that doesn't resolve or can't be read contributes empty text.
                            val sibling = { ext: String -> resolveUri(relative.substringBeforeLast('.') + ext)?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes().decodeToString() } }.getOrNull() }.orEmpty() }
                            val html = stream.use { it.readBytes().decodeToString() }
                            return WebResourceResponse(mime, "utf-8", ProjectWebDocument.render(html, sibling(".css"), sibling(".js")).byteInputStream())
                        }
                        // Types not treated as text get no charset, so their bytes pass through
                        // unchanged.
                        val encoding = if (isTextMime(mime)) "utf-8" else null
                        return WebResourceResponse(mime, encoding, stream)
                    }
                }
            }
        },
        update = { webView ->
            webView.loadUrl("https://$VIRTUAL_HOST/$pagePath")
        },
    )
}

private fun isTextMime(mime: String): Boolean =
    mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")

private const val VIRTUAL_HOST = "proappli.local"
