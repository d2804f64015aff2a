package com.dortanex.android

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dortanex.core.Extractors
import com.dortanex.core.LlmJson
import com.dortanex.core.WebCommand
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The web page panel: a WebView on [url] that runs page_web's [WebCommand]s in the page. Its
 * command runner is handed to [onRegister] while it is shown, and null when it goes.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun webPagePanel(
    url: String,
    onRegister: ((suspend (WebCommand) -> String)?) -> Unit,
    onTrace: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        onTrace("page chargée : $url")
                    }
                }
                onRegister { command -> runWebCommand(this, command).also { onTrace("${command.action} : ${it.take(120)}") } }
            }
        },
        // The tag keeps the URL last asked for, so a recomposition doesn't reload the page.
        update = { view ->
            if (view.tag != url) {
                view.tag = url
                view.loadUrl(url)
            }
        },
        onRelease = { onRegister(null) },
    )
}

/** Runs [command] in [view]'s page, on the main thread; what the page can't do answers SITE_NON_GERE. */
private suspend fun runWebCommand(view: WebView, command: WebCommand): String = withContext(Dispatchers.Main) {
    val texte = JsonPrimitive(command.texte).toString()
    when (command.action) {
        WebCommand.ATTENDRE -> {
            delay(command.texte.toLongOrNull() ?: 1000L)
            "OK"
        }
        "aller" -> {
            view.loadUrl(command.texte)
            "OK"
        }
        "hote" -> Uri.parse(view.url.orEmpty()).host.orEmpty()
        WebCommand.LIRE -> evaluate(view, """(document.body ? document.body.innerText : "").substring(0, 20000)""")
        WebCommand.DEFILER -> evaluate(
            view, """(function(t){window.scrollBy(0,(t=="haut"?-0.8:0.8)*window.innerHeight);return "OK"})($texte)""",
        )
        WebCommand.EXAMINER -> evaluate(view, EXAMINE_SCRIPT)
        WebCommand.CLIC -> evaluate(view, "($CLICK_SCRIPT)($texte)")
        WebCommand.TAPER -> evaluate(view, "($TYPE_SCRIPT)($texte,false)")
        WebCommand.CHERCHER -> evaluate(view, "($TYPE_SCRIPT)($texte,true)")
        // The extractors give {items:[{titre, prix…}]}; page_web reads a list of {title, price_text…}.
        WebCommand.EXTRAIRE -> evaluate(
            view,
            "JSON.stringify((JSON.parse(${Extractors.pour(view.url.orEmpty())}).items||[]).map(function(i){" +
                "return {title:i.titre,url:i.url,price_text:i.prix_texte||i.prix,rating:i.note," +
                "reviews_count:i.avis,delivery_date:i.date_livraison}}))",
        )
        else -> "SITE_NON_GERE"
    }
}

/** The value of [script] in the page, as text. */
private suspend fun evaluate(view: WebView, script: String): String = withTimeoutOrNull(SCRIPT_TIMEOUT_MS) {
    suspendCancellableCoroutine { continuation ->
        view.evaluateJavascript(script) { result ->
            val text = runCatching { (LlmJson.instance.parseToJsonElement(result) as? JsonPrimitive)?.contentOrNull }.getOrNull()
            continuation.resume(text.orEmpty())
        }
    }
} ?: "La page n'a pas répondu."

private const val SCRIPT_TIMEOUT_MS = 15_000L

/** The visible links, buttons and fields with their text and the centre of each, in pixels. */
private const val EXAMINE_SCRIPT = """(function(){var out=[];
document.querySelectorAll("a,button,input,textarea,select,[role=button]").forEach(function(e){
 var r=e.getBoundingClientRect();if(r.width<1||r.height<1||r.bottom<0||r.top>window.innerHeight)return;
 var t=(e.innerText||e.value||e.placeholder||e.getAttribute("aria-label")||"").replace(/\s+/g," ").trim().substring(0,60);
 out.push(e.tagName.toLowerCase()+" « "+t+" » ("+Math.round(r.left+r.width/2)+","+Math.round(r.top+r.height/2)+")")});
return out.slice(0,80).join("\n")})()"""

/** Clicks at "x,y" or on the first link or button whose text holds t. */
private const val CLICK_SCRIPT = """function(t){var m=t.match(/^\s*(\d+)\s*,\s*(\d+)\s*$/);
var e=m?document.elementFromPoint(+m[1],+m[2]):null;
if(!e){var w=t.toLowerCase();e=Array.prototype.find.call(document.querySelectorAll("a,button,input[type=submit],input[type=button],[role=button]"),
 function(x){return (x.innerText||x.value||x.getAttribute("aria-label")||"").toLowerCase().indexOf(w)>=0})}
if(!e)return "NOT_FOUND";e.click();return "OK"}"""

/** Types t in the focused field, else the page's first text field, and submits it when asked. */
private const val TYPE_SCRIPT = """function(t,submit){var e=document.activeElement;
if(!e||!/^(INPUT|TEXTAREA)$/.test(e.tagName))e=document.querySelector("input[type=search],input[type=text],input:not([type]),textarea");
if(!e)return "NO_INPUT";e.focus();e.value=t;
e.dispatchEvent(new Event("input",{bubbles:true}));e.dispatchEvent(new Event("change",{bubbles:true}));
if(submit){if(e.form){e.form.requestSubmit?e.form.requestSubmit():e.form.submit()}
 else e.dispatchEvent(new KeyboardEvent("keydown",{key:"Enter",keyCode:13,bubbles:true}))}
return "OK"}"""
