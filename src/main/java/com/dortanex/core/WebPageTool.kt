package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.safety.Safelist
import java.util.concurrent.CancellationException

/**
 * Outil LLM qui lit une page web par requête HTTP directe (http:// ou https://)
 * et restitue au modèle son titre, son texte et l'inventaire de ses éléments
 * interactifs.
 *
 *  - tout le HTML des blocs de texte passe par un assainissement strict (Jsoup
 *    `Safelist.none()`) : seul le TEXTE est retourné, jamais la moindre balise ;
 *  - contenu tronqué à [maxChars] avant d'être renvoyé au modèle ;
 *  - la requête porte un User-Agent de navigateur.
 */
class WebPageTool(
    private val client: HttpClient,
    private val maxChars: Int = 6000,
) : LlmTool {

    override val spec: LlmToolSpec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Lit une page web par requête HTTP directe (SANS visionneuse), pour un article ou un site STATIQUE. ATTENTION : ne marche PAS pour les sites dynamiques/anti-bot (Amazon, Houra, React…) qui rendent leur contenu en JavaScript. Si la page est AFFICHÉE dans la visionneuse de l'app, n'utilise PAS cet outil : utilise page_web action=lire (elle lit le DOM réel).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("url") {
                    put("type", "string")
                    put("description", "L'URL complète de la page (https://…)")
                }
            }
            putJsonArray("required") { add("url") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        val url = extractUrl(argumentsJson)
            ?: return "Aucune URL exploitable n'a été fournie."
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "URL non prise en charge : $url"
        }
        val html = try {
            val response = client.prepareRequest {
                url(url)
                header(HttpHeaders.UserAgent, BROWSER_USER_AGENT)
                header(
                    HttpHeaders.Accept,
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
                )
                header(HttpHeaders.AcceptLanguage, "fr,en;q=0.8")
                method = HttpMethod.Get
            }.execute()
            if (!response.status.isSuccess()) {
                return "La lecture de la page a échoué (HTTP ${response.status.value})."
            }
            response.bodyAsText()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            return "La lecture de la page a échoué : " + (e.message ?: "erreur réseau")
        }
        val (title, body, interactive) = try {
            extractText(html)
        } catch (e: Exception) {
            // On n'expose jamais le détail technique au modèle.
            return "Le contenu de la page est illisible."
        }
        if (body.isBlank() && interactive.isBlank()) {
            return "La page ne contient pas de contenu exploitable."
        }
        val clipped = if (body.length > maxChars) {
            // Texte brut tronqué à maxChars.
            body.take(maxChars) + "\n[…texte tronqué]"
        } else {
            body
        }
        return buildString {
            append("Titre : ").append(title.ifBlank { "(sans titre)" }).append('\n')
            append("URL : ").append(url)
            if (clipped.isNotBlank()) {
                append('\n').append(clipped)
            }
            if (interactive.isNotBlank()) {
                append('\n').append(interactive)
            }
        }
    }

    // JSON illisible ou qui n'est pas un objet : on dégrade vers null.
    private fun extractUrl(argumentsJson: String): String? {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return null
        val raw = root["url"]?.jsonPrimitive?.contentOrNull
        return raw?.takeIf { it.isNotBlank() }
    }

    private fun extractText(html: String): Triple<String, String, String> {
        val doc = Jsoup.parse(html)
        // Inventaire des éléments INTERACTIFS (champs, boutons, listes…) AVANT
        // le retrait de nav/header/footer/aside.
        val interactive = describeInteractiveElements(doc)
        // Le bruit (scripts, navigation, entêtes/pieds) part d'abord ; chaque
        // bloc restant est ensuite réduit à son texte pur (Safelist.none()).
        doc.select("script,style,nav,footer,header,aside,noscript").remove()

        val title = doc.title().trim()
        val root = doc.selectFirst("article,main") ?: doc.body() ?: doc
        val paragraphs = root.select("p,h1,h2,h3,h4,h5,h6,li,td,th,pre,blockquote")
        val body = paragraphs.asSequence()
            .map { Jsoup.clean(it.html(), "", Safelist.none(), Document.OutputSettings()).trim() }
            .joinToString("\n\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()

        return Triple(title, body, interactive)
    }

    /**
     * Inventaire textuel des contrôles qu'un agent peut actionner : champs,
     * cases, listes, zones de texte, boutons et formulaires. Chaque contrôle
     * est décrit en attributs CLEFS (type, nom, libellé visible) plus la
     * première option d'une liste.
     */
    private fun describeInteractiveElements(doc: Document): String {
        val controls = doc.select("input,textarea,select,button")
        if (controls.isEmpty()) return ""
        val sb = StringBuilder("Éléments interactifs de la page :")
        var n = 1

        // Regroupement sous leur formulaire quand il existe.
        val forms = doc.select("form")
        for (form in forms) {
            val action = form.attr("action").takeIf { it.isNotBlank() }
            sb.append("\nFormulaire").apply {
                if (action != null) append(" (action=").append(action).append(')')
            }.append(" :")
            for (el in form.select("input,textarea,select,button")) {
                describeControl(el, n++, sb)
            }
        }

        // Contrôles isolés, hors formulaire.
        val orphans = controls.filter { c -> c.parents().none { it.tagName() == "form" } }
        if (orphans.isNotEmpty()) {
            sb.append("\nÉléments isolés :")
            for (el in orphans) {
                describeControl(el, n++, sb)
            }
        }
        return sb.toString()
    }

    private fun describeControl(el: Element, idx: Int, out: StringBuilder) {
        val tag = el.tagName().lowercase()
        val type = el.attr("type").ifBlank {
            when (tag) {
                "button" -> "bouton"
                "textarea" -> "texte multi-lignes"
                "select" -> "liste déroulante"
                else -> tag
            }
        }
        val name = el.attr("name").ifBlank { el.id() }
        // Libellé : placeholder > aria-label > <label for=…>.
        var label = el.attr("placeholder")
        if (label.isBlank()) label = el.attr("aria-label")
        if (label.isBlank()) {
            val id = el.id()
            if (id.isNotBlank()) {
                label = el.ownerDocument()
                    ?.getElementsByAttributeValue("for", id)?.firstOrNull()?.text().orEmpty()
            }
        }
        val options = el.selectFirst("option")?.text().orEmpty()

        out.append("\n").append(idx).append(". ").append(tag).append(" (").append(type).append(')')
        if (name.isNotBlank()) out.append(", nom=").append(name)
        if (label.isNotBlank()) out.append(", libellé=\"").append(label).append('"')
        if (options.isNotBlank()) out.append(", options ex. \"").append(options).append('"')
        if (tag == "button" || type == "submit" || type == "button") {
            val text = el.text().trim()
            if (text.isNotBlank()) out.append(", texte=\"").append(text).append('"')
        }
    }

    companion object {
        const val TOOL_NAME = "lire_page_web"

        // User-Agent de navigateur mobile envoyé avec chaque requête.
        const val BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/131.0.0.0 Mobile Safari/537.36"
    }
}
