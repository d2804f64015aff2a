/*
 * Turns a language model's tool calls into actions on the page shown in the app's web viewer.
 * execute parses the JSON arguments and dispatches on the action name. It sends WebCommand values
 * through runCommand and turns the page's replies into French instructions for the model; those
 * replies are text prefixes such as OK, NO_INPUT, NOT_FOUND or SITE_NON_GERE, or JSON text. Two
 * fields carry state from one call to the next. The last numbered product list is filled by
 * listeCompacte and read by ouvrir_produit, and the cart quantity seen before the last add is set
 * by ajouterAuPanier and reused by code_postal. Sites open through openResolvedSite, which maps a
 * name or URL to a catalogue host before calling openPage.
 */
package com.dortanex.core

import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil « page web » : pilote la page affichée dans la visionneuse de l'application
 * (ouverture, recherche, clics, lecture, extraction de produits, panier, connexion).
 */
class PageActionTool(
    private val openPage: (String) -> Unit,
    private val isPageOpen: () -> Boolean,
    private val runCommand: suspend (WebCommand) -> String?,
    private val visionAnalyze: (suspend (url: String, consigne: String) -> String?)? = null,
    private val codePostal: () -> String? = { null },
    private val saveCodePostal: (String) -> Unit = {},
    /** Nom ou URL → URL canonique de l'hôte (catalogue de sites). */
    private val resolveSite: suspend (String) -> String? = { null },
    /** Enregistre la visite d'un site ouvert par l'outil. */
    private val recordSiteVisit: suspend (String) -> Unit = {},
) : LlmTool {

    // Tool description sent to the model: name, a French help text and a JSON-Schema-style
    // parameter object. The model picks actions from this text, so it must stay in step with the
    // branches in execute.
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description =
            "Contrôle la page web affichée dans la visionneuse de l'application, comme " +
            "un vrai navigateur piloté. Actions : ouvrir (URL), attendre (ms, laisser la " +
            "page charger), chercher (tape les mots-clés dans le champ de recherche DU " +
            "SITE et valide), examiner (liste les boutons/liens/champs visibles avec " +
            "leurs coordonnées x,y — l'équivalent d'une capture d'écran pour toi), " +
            "lire (le texte visible de la page : titres, prix, descriptions), cliquer " +
            "(par son texte, ou aux coordonnées 'x,y' vues à l'examen), taper (remplir " +
            "un champ), defiler (haut/bas).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    // The sixteen accepted action names. Each one has its own branch in execute; a
                    // name outside this list reaches the final "Action inconnue" reply.
                    put("enum", buildJsonArray {
                        add("ouvrir"); add("attendre"); add("chercher"); add("taper")
                        add("cliquer"); add("defiler"); add("examiner")
                        add("lire"); add("capturer")
                        add("extraire"); add("ouvrir_produit"); add("fiche_produit"); add("ajouter_panier"); add("lire_panier")
                        add("code_postal"); add("connexion")
                    })
                    put("description",
                        "ouvrir URL ; attendre ms ; chercher dans le site ; examiner page ; " +
                        "lire page ; cliquer (texte ou x,y) ; taper ; defiler ; capturer (analyse " +
                        "visuelle IA) ; extraire (sites marchands : liste complète des produits d'une " +
                        "recherche avec prix) ; fiche_produit (fiche détaillée du produit affiché) ; " +
                        "ajouter_panier (ajoute le produit affiché au panier) ; ouvrir_produit " +
                        "(texte = numéro du produit dans la dernière liste, ouvre sa fiche) ; " +
                        "lire_panier (contenu du panier + total ; texte=houra ou amazon si aucune " +
                        "page n'est ouverte) ; code_postal (texte=5 chiffres, adresse de livraison " +
                        "Houra) ; connexion (ouvre la page de connexion du site : l'utilisateur tape " +
                        "lui-même ses identifiants)"
                    )
                }
                // Only read by the ouvrir branch; every other action takes its input from texte.
                putJsonObject("url") {
                    put("type", "string")
                    put("description", "URL à ouvrir (action=ouvrir)")
                }
                // texte is overloaded: keywords, a link label, "x,y" coordinates, a wait in
                // milliseconds, a product number or code, a postal code, or a site name, depending
                // on the action.
                putJsonObject("texte") {
                    put("type", "string")
                    put("description", "mots-clés à chercher/taper, texte du lien ou du bouton à cliquer, ou 'haut'/'bas' pour défiler")
                }
            }
            // Only action is mandatory; each branch checks for its own missing text or URL and
            // replies in French rather than failing.
            putJsonArray("required") { add("action") }
        },
    )

    /** Dernière liste de produits présentée : (titre, url) par rang 1..n. */
    private var derniereListe: List<Pair<String, String>> = emptyList()
    /** Quantité au panier avant le dernier ajout (reprise du suivi après le code postal). */
    private var dernierAjoutQuantite: Int = 0

    /**
     * Transforme le JSON des produits en liste numérotée compacte (10 produits au plus)
     * et retient (titre, url) de chaque produit pour action=ouvrir_produit.
     */
    private fun listeCompacte(json: String): String? {
        // Input that does not parse, or is JSON but not an array, gives null, and the caller falls
        // back to another reply.
        val produits = runCatching { LlmJson.instance.parseToJsonElement(json).jsonArray }.getOrNull()
            ?: return null
        // An empty array also returns null and leaves the previous derniereListe in place.
        if (produits.isEmpty()) return null
        // Collected alongside the text so that rank n in the text is urls[n-1]; this list replaces
        // derniereListe once the text is built.
        val urls = mutableListOf<Pair<String, String>>()
        // The cap of 10 is applied before filtering. Items that are not objects or have no title
        // are dropped, and the displayed number is the kept item's place in the stored list.
        return produits.take(10).mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // Titles are cut to 90 characters; an item without a title is skipped and takes no
            // rank.
            val titre = o.field("title")?.take(90) ?: return@mapNotNull null
            // A missing url is stored as an empty string, which ouvrir_produit later rejects with
            // "Pas de lien".
            urls.add(titre to (o.field("url") ?: ""))
            buildString {
                // Example: if the second of the first ten items has no title, the third item is
                // shown as "2." and derniereListe[1] holds its title and URL.
                append("${urls.size}. $titre")
                o.field("brand")?.let { append(" ($it)") }
                o.field("packaging")?.let { append(", $it") }
                append(" — ${o.field("price_text") ?: "prix non affiché"}")
                o.field("unit_price_text")?.let { append(" soit $it") }
                // The check is on the primitive's text, so both a JSON boolean false and the
                // string "false" mark the item as unavailable.
                if (o.field("available") == "false") append(" — INDISPONIBLE")
                o.field("rating")?.let { append(" — $it/5") }
                o.field("reviews_count")?.let { append(" ($it avis)") }
                o.field("delivery_date")?.let { append(" — livraison $it") }
            }
        }.joinToString("\n").also { derniereListe = urls }
    }

    /** Lit une valeur texte (string ou nombre) d'un objet JSON, null si absente. */
    private fun JsonObject.field(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull

    // Missing fields and JSON nulls both become an empty string, so execute can trim and compare
    // without null checks.
    private fun JsonObject.string(name: String): String = field(name).orEmpty()

    /** Lit un objet JSON renvoyé par la page, null si illisible. */
    private fun objet(json: String?): JsonObject? =
        json?.let { runCatching { LlmJson.instance.parseToJsonElement(it).jsonObject }.getOrNull() }

    /**
     * Interprète le résultat de l'ajout au panier, en gérant les cas qui demandent des
     * renseignements à l'utilisateur : variante à choisir, code postal Houra.
     */
    private suspend fun ajouterAuPanier(resultat: String, houra: Boolean): String {
        // The reply is expected to be a JSON object with ok, reason and quantity_before;
        // unreadable JSON is treated as a refusal with an empty reason.
        val o = objet(resultat)
        // Read before the ok test so that the refusal message can quote it, for example "Ajout
        // refusé ()" when no reason was given.
        val raison = o?.field("reason").orEmpty()
        // ok must read exactly "true"; a missing field, "false" or any other value counts as a
        // refusal.
        if (o?.field("ok") != "true") {
            return when (raison) {
                "choose_variant" -> "Une variante reste à choisir (couleur/taille) : fais " +
                    "action=capturer pour voir les choix et clique la bonne, puis réessaie " +
                    "action=ajouter_panier."
                "unavailable" -> "Produit indisponible : dis-le à l'utilisateur."
                else -> "Ajout refusé ($raison) : informe l'utilisateur."
            }
        }
        // Stored in the field so that a later code_postal call can resume the same check with the
        // same starting quantity; an unreadable value becomes 0.
        dernierAjoutQuantite = o?.field("quantity_before")?.toIntOrNull() ?: 0
        // The saved postal code, if any, is sent with the first checks, so an already known Houra
        // address can be filled in without asking the user again.
        return suivreAjout(dernierAjoutQuantite, codePostal(), houra)
    }

    /**
     * Une fois l'ajout envoyé, attend sa constatation (cinq essais au plus) et dicte
     * la suite. Appelé aussi après l'enregistrement du code postal.
     */
    private suspend fun suivreAjout(quantiteAvant: Int, cp: String?, houra: Boolean): String {
        // Once the page reports location_sent, this is set to null so that later checks send an
        // empty code instead of sending it again.
        var codeEnvoye = cp
        var etat: String? = null
        var message = ""
        // Counts from 1 while below 6, so at most five checks, each preceded by a 1200 ms wait:
        // about six seconds in all.
        var essais = 1
        while (essais < 6) {
            runCommand(WebCommand("attendre", "1200"))
            // The argument packs the starting quantity and the postal code with a pipe, for
            // example "3|75001", or "3|" when there is no code.
            val o = objet(runCommand(WebCommand("apres_ajout", "$quantiteAvant|${codeEnvoye ?: ""}")))
            etat = o?.field("state")
            message = o?.field("message").orEmpty()
            // null and "waiting" keep the loop going, and so does location_sent. location_required
            // or any other non-null state ends it early, with that state kept for the tests below.
            if (etat == "location_sent") {
                // Code postal transmis : ne plus le renvoyer aux essais suivants.
                codeEnvoye = null
            } else if (etat == "location_required" || (etat != null && etat != "waiting")) {
                break
            }
            essais++
        }
        // Only on Houra does a missing address turn into a request for the user's postal code.
        // Elsewhere, the same state falls through to the generic sent message.
        if (houra && etat == "location_required") {
            // Adresse pas encore enregistrée : seul moment utile pour la demander.
            return "Houra a besoin du code postal de livraison (une seule fois, il sera " +
                "retenu). Demande simplement à voix haute : « Quel est votre code postal ? », " +
                "puis action=code_postal avec texte=les 5 chiffres. Ne propose PAS de se " +
                "connecter (trop compliqué à l'écran) sauf si l'utilisateur le demande."
        }
        // On Houra, anything short of "added", including a null state after five checks, is
        // reported as not yet confirmed.
        if (houra && etat != "added") {
            // Ne jamais annoncer un succès non constaté.
            return "Ajout envoyé mais pas encore constaté. Vérifie avec action=lire_panier."
        }
        // Reached for every non-Houra site whatever the state, and for Houra only when the state
        // is "added"; the page's message is passed on inside the reply.
        return "Ajout au panier envoyé. $message Annonce-le à l'utilisateur, puis " +
            "action=lire_panier pour vérifier si besoin. NE JAMAIS cliquer « Passer la " +
            "commande » ni « Commander » : c'est à lui."
    }

    // Each branch returns its own French reply. Page failures come back as replies, not
    // exceptions, except where a callback throws.
    override suspend fun execute(argumentsJson: String): String {
        // Arguments that are not a JSON object stop here, before any page command is sent.
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return "Paramètres illisibles."
        // Lowercased and trimmed so that "Ouvrir " still matches; texte and url keep their case.
        val action = args.string("action").lowercase().trim()
        val texte = args.string("texte").trim()
        val url = args.string("url").trim()

        // The URL goes through the site catalogue first, so a site name can also land on a
        // canonical https address.
        if (action == "ouvrir") {
            // null means neither the catalogue nor the raw text gave an http(s) address, and in
            // that case nothing was opened.
            val adresse = openResolvedSite(url)
                ?: return "Site inconnu ou URL invalide : $url. Cherche d'abord le site dans le catalogue ou demande l'URL."
            if (!adresse.startsWith("http://") && !adresse.startsWith("https://")) {
                return "URL invalide : $url. Donne une URL complète (https://…)."
            }
            return "La page s'ouvre à l'écran ($adresse). Utilise ensuite action=attendre " +
                "(3000 ms) le temps du chargement, puis action=examiner pour voir les " +
                "éléments de la page, ou action=lire pour lire son texte visible."
        }

        // Works with or without an open page: the code is always saved first, then the add to cart
        // is checked again if a page is shown.
        if (action == "code_postal") {
            // Keeps digits only, so "75 001" and "CP 75001" both give "75001"; any other count of
            // digits is refused.
            val cp = texte.filter { it.isDigit() }
            if (cp.length != 5) return "Code postal invalide : il faut 5 chiffres."
            saveCodePostal(cp)
            // Without a page there is no cart to check again, so the reply only confirms the save.
            if (!isPageOpen()) return "Code postal $cp enregistré."
            // Même suivi que l'ajout lui-même, avec le code postal saisi.
            return suivreAjout(dernierAjoutQuantite, cp, houra = true)
        }

        // Opens a sign-in page for the user to fill in; the tool never types credentials itself.
        if (action == "connexion") {
            // L'hôte de la page affichée détermine le site ; Houra par défaut.
            val hote = if (isPageOpen()) runCommand(WebCommand("hote")).orEmpty() else ""
            // Amazon is chosen if the user's text names it or the shown host contains "amazon.";
            // every other case goes to the Houra sign-in page.
            val cible = if (texte.contains("amazon", true) || hote.contains("amazon.")) {
                "https://www.amazon.fr/ap/signin?openid.pape.max_auth_age=0&openid.return_to=" +
                    "https%3A%2F%2Fwww.amazon.fr%2F&openid.identity=http%3A%2F%2Fspecs." +
                    "openid.net%2Fauth%2F2.0%2Fidentifier_select&openid.assoc_handle=" +
                    "frflex&openid.mode=checkid_setup&openid.claimed_id=http%3A%2F%2Fspecs." +
                    "openid.net%2Fauth%2F2.0%2Fidentifier_select&openid.ns=http%3A%2F%2F" +
                    "specs.openid.net%2Fauth%2F2.0"
            } else {
                "https://www.houra.fr/authentification"
            }
            // An open viewer is navigated in place with "aller"; otherwise the page is opened
            // fresh through openPage.
            if (isPageOpen()) runCommand(WebCommand("aller", cible)) else openPage(cible)
            return "La page de connexion est affichée. Dis à l'utilisateur de taper LUI-MÊME " +
                "son e-mail et son mot de passe à l'écran puis d'appuyer sur Connexion, et de " +
                "te prévenir quand c'est fait. Ne demande JAMAIS le mot de passe, ne le lis " +
                "pas et ne le tape pas. La connexion est retenue pour les fois suivantes."
        }

        // Needs both an open page and the optional vision callback; without that callback, the
        // reply points to the subscription settings.
        if (action == "capturer") {
            if (!isPageOpen()) return "Aucune page affichée : commence par action=ouvrir."
            val analyze = visionAnalyze
                ?: return "La vision par capture d'écran nécessite un abonnement Proappli Cloud (compte requis dans les Réglages)."
            val consigne = texte.ifBlank { "" }
            // The page is asked for a screenshot, and its reply is passed as the first argument of
            // the vision callback, together with the same instruction text.
            val dataUrl = runCommand(WebCommand("capturer", consigne))
                ?: return "La capture a échoué."
            if (dataUrl.isBlank()) return "La capture a échoué (page vide ?)."
            val rapport = analyze(dataUrl, consigne)
                ?: return "L'analyse visuelle a échoué côté serveur."
            return "ANALYSE VISUELLE DE LA PAGE AFFICHÉE (capture d'écran analysée par IA vision) :\n$rapport\n" +
                "Utilise ces éléments pour cliquer (action=cliquer avec « x,y ») ou décris la page à l'utilisateur."
        }

        // Returns the page's visible text unchanged, under a header the model can recognise.
        if (action == "lire") {
            if (!isPageOpen()) return "Aucune page n'est affichée : commence par action=ouvrir."
            val lu = runCommand(WebCommand("lire"))
                ?: return "La lecture a échoué."
            return "TEXTE VISIBLE DE LA PAGE AFFICHÉE (DOM réel, sites dynamiques compris) :\n$lu"
        }

        if (action == "attendre") {
            if (!isPageOpen()) return "Aucune page n'est affichée : commence par action=ouvrir."
            // A missing or non-numeric text means 3000 ms; the wait sent to the page is then
            // clamped to 200–15000 ms, so "50" waits 200 and "60000" waits 15000.
            val ms = texte.toLongOrNull() ?: 3000L
            runCommand(WebCommand("attendre", ms.coerceIn(200L, 15000L).toString()))
                ?: return "L'attente a échoué."
            return "Attente de $ms ms terminée. La page a eu le temps de charger : utilise " +
                "action=examiner (voir les éléments et leurs coordonnées) ou action=lire " +
                "(lire le texte visible, ex. titres et prix de produits)."
        }

        // Types the keywords into the site's own search field, then tries to read the results
        // straight away as a product list.
        if (action == "chercher") {
            if (!isPageOpen()) {
                return "Aucune page n'est affichée dans la visionneuse : commence par action=ouvrir avec une URL."
            }
            val resultat = runCommand(WebCommand("chercher", texte))
                ?: return "L'action a échoué sur la page affichée."
            // NO_INPUT means the page found no input field; any other reply that does not start
            // with OK is quoted back as a failure.
            if (resultat.startsWith("NO_INPUT")) {
                return "Aucun champ de saisie visible sur la page : fais action=examiner pour voir les éléments, ou demande à l'utilisateur de chercher lui-même."
            }
            if (!resultat.startsWith("OK")) return "La recherche a échoué : $resultat"
            // Courte pause avant d'extraire la liste des résultats.
            runCommand(WebCommand("attendre", "300"))
            // Only a reply that starts with "[" is parsed as a product list. Otherwise the user is
            // told to look at the screen, or the model is sent to action=lire.
            val json = runCommand(WebCommand("extraire"))
            // A successful parse also replaces derniereListe, so "le 2" in a following
            // ouvrir_produit refers to these results.
            val liste = json?.takeIf { it.startsWith("[") }?.let { listeCompacte(it) }
            if (liste != null) {
                return "Recherche effectuée (« $texte »). PRODUITS :\n$liste\n" +
                    "Ne relance PAS la recherche. L'utilisateur peut être âgé ou non voyant : " +
                    "lis AU PLUS 3 produits, en phrases courtes (nom, quantité, prix), sans " +
                    "codes ni détails techniques, puis dis combien il y en a en tout et " +
                    "demande lequel il veut (ou propose le moins cher). Il peut répondre " +
                    "« le 2 », « le moins cher », « le bio »… : compare toi-même dans la " +
                    "liste puis action=ouvrir_produit avec texte=le numéro."
            }
            return "La recherche s'affiche à l'écran de l'utilisateur (liste des produits avec prix). Dis-lui de regarder l'écran et de choisir, ou utilise action=lire pour lire le texte visible."
        }

        if (action == "examiner") {
            if (!isPageOpen()) return "Aucune page n'est affichée : commence par action=ouvrir."
            val description = runCommand(WebCommand("examiner"))
                ?: return "L'examen a échoué."
            return "EXAMEN DE LA PAGE (éléments visibles, coordonnées en pixels) :\n$description\n" +
                "Utilise ces libellés pour cliquer (action=cliquer avec texte), ou clique " +
                "aux coordonnées si un élément n'a pas de texte utile."
        }

        // Opens one product by its rank in the last list or by a ten-character product code, then
        // fetches its details.
        if (action == "ouvrir_produit") {
            if (!isPageOpen()) return "Aucune page affichée : commence par action=ouvrir."
            // Takes the first run of digits in the text, so "le 2" gives 2.
            val rang = Regex("\\d+").find(texte)?.value?.toIntOrNull()
            // Matches a standalone block of ten capital letters or digits. For "B0ABCDEF12", rang
            // is 0, which is outside any list, so the code branch is used.
            val asin = Regex("\\b[A-Z0-9]{10}\\b").find(texte)?.value
            val cible: Pair<String, String> = when {
                // The rank is tried first and must fall within 1..size; with no stored list, only
                // the code can succeed.
                rang != null && rang in 1..derniereListe.size -> derniereListe[rang - 1]
                // A code alone builds an amazon.fr product URL, and the code itself serves as the
                // title.
                asin != null -> asin to "https://www.amazon.fr/dp/$asin"
                else -> return "Produit inconnu : donne le numéro de la liste (1 à ${derniereListe.size}). Si aucune liste : action=extraire."
            }
            val (titre, lien) = cible
            if (lien.isBlank()) return "Pas de lien pour ce produit."
            val aller = runCommand(WebCommand("aller", lien))
                ?: return "L'ouverture du produit a échoué."
            if (!aller.startsWith("OK")) return "L'ouverture du produit a échoué : $aller"
            // Details are kept only if the reply looks like a JSON object, and are cut to 3500
            // characters; otherwise the reply just confirms that the page opened.
            val fiche = runCommand(WebCommand("fiche_produit"))?.takeIf { it.startsWith("{") }
            val extrait = fiche?.take(3500)
            val contenu = extrait?.let { "FICHE (JSON) :\n$it\n" } ?: ""
            return "Fiche du produit « $titre » ouverte à l'écran.\n$contenu" +
                "Décris-le brièvement (prix, points forts, avis). Si l'utilisateur confirme : " +
                "action=ajouter_panier."
        }

        // These three actions pass texte straight to the page under the same command name.
        if (action == "taper" || action == "cliquer" || action == "defiler") {
            if (!isPageOpen()) {
                return "Aucune page n'est affichée dans la visionneuse : commence par action=ouvrir avec une URL."
            }
            // Scrolling may have no text; typing and clicking need a label, keywords or
            // coordinates.
            if (action != "defiler" && texte.isEmpty()) {
                return "Précise le texte : mots-clés à chercher, ou texte du lien/bouton."
            }
            val resultat = runCommand(WebCommand(action, texte))
                ?: return "L'action a échoué sur la page affichée."
            // OK, NO_INPUT and NOT_FOUND are turned into guidance; any other reply is returned to
            // the model as is.
            return when {
                resultat.startsWith("OK") ->
                    "Action réussie sur la page affichée ($action « $texte » : $resultat). " +
                    "La page affichée a changé : attends (action=attendre) puis action=lire " +
                    "pour décrire les résultats (titres, prix)."
                resultat.startsWith("NO_INPUT") ->
                    "Aucun champ de saisie visible sur la page : fais action=examiner pour voir les éléments, ou défiler puis réessaie."
                resultat.startsWith("NOT_FOUND") ->
                    "Aucun lien ni bouton nommé « $texte » sur la page. Fais action=examiner pour voir les libellés réels, ou action=defiler bas puis réessaie."
                else -> resultat
            }
        }

        // Site-specific scripts for shops. The page answers with JSON on success and with
        // SITE_NON_GERE when the shown host has no script.
        if (action == "ajouter_panier" || action == "extraire" || action == "fiche_produit" || action == "lire_panier") {
            // Sans page ouverte, lire_panier ouvre d'abord le site demandé (Houra ou
            // Amazon) et attend son chargement.
            if (action == "lire_panier" && !isPageOpen()) {
                // Any text naming Houra opens the Houra home page; anything else, including empty
                // text, opens the Amazon cart.
                val destination = if (texte.contains("houra", ignoreCase = true)) {
                    "https://www.houra.fr/"
                } else {
                    "https://www.amazon.fr/cart"
                }
                openResolvedSite(destination)

                // Polls every 250 ms for up to 8000 ms (32 checks) for the viewer to report an
                // open page, then gives the site 2500 ms more to load.
                var attente = 0
                while (!isPageOpen() && attente < 8_000) {
                    delay(250)
                    attente += 250
                }
                runCommand(WebCommand("attendre", "2500"))
            }
            if (!isPageOpen()) return "Aucune page affichée : commence par action=ouvrir."
            // The host decides the Houra-specific handling below; an empty reply simply counts as
            // not Houra.
            val hote = runCommand(WebCommand("hote")).orEmpty()
            val estHoura = hote.contains("houra.fr")
            // Sur Amazon, le panier a sa propre page.
            if (action == "lire_panier" && hote.contains("amazon.")) {
                // Sent before reading, so the cart command runs on the cart page whatever Amazon
                // page was shown.
                runCommand(WebCommand("aller", "https://www.amazon.fr/cart"))
            }
            // The same action name and text are forwarded, so the page script and this branch must
            // agree on the four names.
            val resultat = runCommand(WebCommand(action, texte))
                ?: return "L'action $action a échoué."
            // Checked before the JSON test, because this prefix is not JSON and would otherwise be
            // reported as a failed extraction.
            if (resultat.startsWith("SITE_NON_GERE")) {
                return "Pas de script rapide pour ce site ($hote) : utilise action=lire (texte visible) ou action=examiner."
            }
            // Only a reply that starts like JSON goes on to be interpreted; anything else is
            // quoted back as an error.
            if (!resultat.startsWith("{") && !resultat.startsWith("[")) {
                return "L'extraction a échoué : $resultat"
            }
            return when (action) {
                "ajouter_panier" -> ajouterAuPanier(resultat, estHoura)
                "extraire" -> {
                    // Liste numérotée courte, lue à voix haute : au plus 3 noms, puis choix et comparaison.
                    val liste = listeCompacte(resultat)
                        ?: return "Aucun produit trouvé sur la page affichée (la liste charge peut-être encore : réessaie action=extraire une fois)."
                    "PRODUITS DE LA PAGE :\n$liste\n" +
                        "L'utilisateur peut être âgé ou non voyant : lis AU PLUS 3 produits, en phrases " +
                        "courtes (nom, quantité, prix), sans codes ni détails techniques, puis dis combien " +
                        "il y en a en tout et demande lequel il veut (ou propose le moins cher). Il peut " +
                        "répondre « le 2 », « le moins cher », « le bio »… : compare toi-même dans la liste " +
                        "puis action=ouvrir_produit avec texte=le numéro."
                }
                "fiche_produit" -> "FICHE PRODUIT (JSON) :\n${resultat.take(3500)}\n" +
                    "Décris le produit avec ses points forts, prix${if (estHoura) ", " +
                    "allergènes s'il y en a" else ", avis"}. Demande confirmation avant action=ajouter_panier."
                else -> {
                    // This last branch handles lire_panier; a reply that is a JSON array, or
                    // unreadable JSON, leaves o null and skips the Houra check.
                    val o = runCatching { LlmJson.instance.parseToJsonElement(resultat).jsonObject }.getOrNull()
                    val etatPage = o?.field("page")
                    // On Houra, page = "ferme" means the cart panel did not open; the total shown
                    // in the page header is reported instead, or "inconnu".
                    if (estHoura && etatPage == "ferme") {
                        return "Le panier Houra ne s'est pas ouvert. Total affiché en haut de page : ${o?.field("header_total_text") ?: "inconnu"}."
                    }
                    "PANIER (JSON) :\n${resultat.take(3500)}\n" +
                        "Informe l'utilisateur : articles, quantités, total. Le paiement reste manuel : ne clique JAMAIS « Passer la commande » ni « Commander »."
                }
            }
        }

        // Reached only when the action matches no branch above, including when it is empty.
        return "Action inconnue : $action. Choisis ouvrir, attendre, chercher, taper, cliquer, defiler, examiner ou lire."
    }

    /**
     * Ouvre l'URL canonique du site demandé (catalogue) ou, à défaut, l'URL donnée,
     * et enregistre la visite. Null si la cible n'est pas une URL http(s).
     */
    private suspend fun openResolvedSite(requested: String): String? {
        // A failing lookup counts the same as no match, and the requested text is then used as is.
        val resolved = runCatching { resolveSite(requested) }.getOrNull()
        // With a catalogue match, the requested path, query and fragment are moved onto the
        // canonical host when there are any; otherwise the bare canonical URL is used.
        val target = if (resolved.isNullOrBlank()) requested.trim() else
            preserveRequestedPath(resolved, requested) ?: resolved
        // Checked after resolving, so a bare name with no catalogue entry, such as "houra",
        // returns null and opens nothing.
        if (!target.startsWith("http://") && !target.startsWith("https://")) return null
        openPage(target)
        // The visit is recorded after the page is opened, and a failure here does not change the
        // result.
        runCatching { recordSiteVisit(target) }
        return target
    }

    /**
     * Reporte le chemin, la requête et le fragment demandés sur l'hôte canonique ;
     * null si la demande n'a rien à conserver.
     */
    private fun preserveRequestedPath(canonical: String, requested: String): String? {
        // Text that is not a valid URI, or has no http(s) scheme (for example a bare site name),
        // keeps nothing and gives null.
        val source = runCatching { URI(requested) }.getOrNull() ?: return null
        if (source.scheme != "http" && source.scheme != "https") return null
        val chemin = source.rawPath.orEmpty()
        if (chemin.isEmpty() || chemin == "/") {
            if (source.rawQuery == null && source.rawFragment == null) return null
        }
        val destination = runCatching { URI(canonical) }.getOrNull() ?: return null
        val reste = buildString {
            append(if (chemin.isEmpty()) "/" else chemin)
            source.rawQuery?.let { append('?').append(it) }
            source.rawFragment?.let { append('#').append(it) }
        }
        return "${destination.scheme}://${destination.rawAuthority}$reste"
    }

    companion object {
        /**
         * The name under which the model calls this tool; it also appears in spec.
         */
        const val TOOL_NAME = "page_web"
        /** Consigne de lecture d'une liste de produits pour un utilisateur âgé ou non voyant. */
        const val CONSIGNE_LISTE =
            "L'utilisateur peut être âgé ou non voyant : lis AU PLUS 3 produits, en phrases " +
            "courtes (nom, quantité, prix), sans codes ni détails techniques, puis dis combien " +
            "il y en a en tout et demande lequel il veut (ou propose le moins cher). Il peut " +
            "répondre « le 2 », « le moins cher », « le bio »… : compare toi-même dans la " +
            "liste puis action=ouvrir_produit avec texte=le numéro."
    }
}
