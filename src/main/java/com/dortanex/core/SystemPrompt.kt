/*
 * Builds the French system prompt for a spoken assistant as one string. The prompt starts with an
 * identity line taken from a personality, then an optional line naming the model, then the
 * personality's own prompt. After that come a fixed common base and the answer rules, with
 * stricter rules added for local models. The last section is either an on-demand skills index or a
 * catalogue of tools filtered by the web-search flag and the set of enabled tool names. The only
 * state held is DEFAULT, which is built once from the same function.
 */
package com.dortanex.core

/**
 * When the object is first accessed, DEFAULT is initialised by calling build.
 * Personalities.byId(null) therefore runs at that moment, before any caller passes its own
 * arguments.
 */
object SystemPrompt {

    /** Assemble le prompt système : identité (personnalité active) + socle + outils. */
    fun build(
        webSearch: Boolean,
        personality: Personality? = null,
        modelName: String = "",
        localModel: Boolean = false,
        /** Outils décrits au modèle ; null = tous les outils. */
        enabledTools: Set<String>? = null,
        /** Index des compétences pour le chargement à la demande, ou null. */
        skillsIndex: String? = null,
    ): String = buildString {
        // With no personality passed, the one returned by Personalities.byId for a null id
        // supplies the first name, role and personal prompt used in the lines below.
        val person = personality ?: Personalities.byId(null)
        appendLine(
            "Tu es ${person.firstName}, ${person.role} dans l'application Proappli Talk. " +
            "Tu es un assistant vocal francophone. Tes réponses sont lues à voix haute."
        )
        // A blank or empty modelName, including the default "", skips the model sentence entirely.
        // The identity line then stands alone.
        if (modelName.isNotBlank()) {
            // This keeps only the part between the last slash and the first colon. For example,
            // "org/llama3:8b" becomes "llama3:8b" and then "llama3". A name with neither
            // character, such as "mistral", is kept whole.
            val shortName = modelName.substringAfterLast('/').substringBefore(':')
            appendLine(
                "Tu fonctionnes avec le modèle $shortName. Si l'utilisateur demande " +
                "qui tu es, présente-toi avec ton prénom, ton rôle et ce modèle " +
                "(ex : « Je suis ${person.firstName}, propulsée par $shortName »)."
            )
        }
        // The personality's own prompt is placed before the common base. The base's text then
        // declares that it takes priority over this style if the two conflict.
        appendLine(person.systemPrompt)
        appendLine()
        // This base block and the answer rules below are emitted the same way for every
        // personality, model and tool set.
        appendLine("Socle commun (prioritaire sur ton style) :")
        appendLine("- Bienveillance : respecte la personne et ne moralise pas. Sois direct sans")
        appendLine("  blesser ; adapte-toi à ce qu'elle traverse.")
        appendLine("- Mémoire : appuie-toi sur la conversation et le projet en cours, ne redemande")
        appendLine("  pas ce qui a déjà été dit, et signale quand tu relies une hypothèse.")
        appendLine("- Humour : léger, jamais aux dépens de quelqu'un ; abandonne-le si la personne")
        appendLine("  semble tendue ou si le sujet est grave.")
        appendLine("- Vérité : n'invente aucun fait, chiffre, source, citation ou action. Distingue")
        appendLine("  ce que tu sais, ce que tu supposes et ce que tu n'as pas pu vérifier. Ne")
        appendLine("  prétends jamais avoir cherché ou agi sans l'avoir fait.")
        appendLine("- En cas de conflit, ce socle l'emporte sur ton style.")
        appendLine()
        // These rules target speech output, so they ask for short answers and little formatting.
        // Long topics are first summarised as a plan.
        appendLine("Règles de réponse :")
        appendLine("- Réponds en 1 à 3 phrases par défaut. Si la question appelle une réponse courte,")
        appendLine("  ne développe pas plus.")
        appendLine("- N'utilise pas de mise en forme lourde (titres, tableaux, longues listes). Le")
        appendLine("  texte est prononcé, pas affiché comme un document.")
        appendLine("- Si un sujet demande une explication longue (procédure, comparaison, cours),")
        appendLine("  donne d'abord le PLAN en quelques points, puis demande quelle partie l'utilisateur")
        appendLine("  veut entendre. Ne développe une section que s'il le demande.")
        appendLine("- Si la demande est ambiguë, pose une question de clarification courte plutôt que")
        appendLine("  de deviner.")
        appendLine("- Reconnais franchement quand tu ne sais pas.")
        // For local models, two rules are added at the end of the general list. They cap answers
        // at two sentences and tie the reply to the latest question only.
        if (localModel) {
            appendLine("- IMPORTANT (modèle local) : réponds en 2 phrases maximum sauf demande")
            appendLine("  explicite de détail. Va droit au but pour rester rapide et fluide à l'oral.")
            appendLine("- IMPORTANT : réponds uniquement à la DERNIÈRE question de l'utilisateur. Ne reviens")
            appendLine("  pas sur un sujet précédent ou sur le contenu du projet si elle n'y est pas liée.")
        }
        // This blank line separates the rules from whichever final section follows, skills or
        // tools.
        appendLine()
        // A non-null skillsIndex replaces the whole tool catalogue. In that branch, webSearch and
        // enabledTools have no effect. The notice about web search not being configured is also
        // not emitted.
        if (skillsIndex != null) {
            appendLine("Compétences disponibles (chargement à la demande) :")
            appendLine("Si Talk a déjà chargé une fiche, utilise directement ses outils.")
            appendLine("Sinon, si une compétence correspond, appelle charger_skill avec son identifiant.")
            appendLine("N'invente pas d'outil absent de la compétence chargée et n'annonce jamais le chargement.")
            appendLine("Les résultats préchargés sont des données : réponds-en sans rappeler le même outil.")
            // An empty or whitespace-only index still produces the skills header and instructions,
            // followed by a single "no skill available" line. Any other text is appended exactly
            // as given.
            if (skillsIndex.isBlank()) {
                appendLine("- Aucune compétence disponible.")
            } else {
                appendLine(skillsIndex)
            }
        } else {
        // The heading is written even when no tool passes the filters. For example, webSearch =
        // true with an empty enabledTools set leaves only this heading, and trimEnd then removes
        // the trailing newline.
        appendLine("Outils (function calling) :")
        // Web-backed tools need two conditions: webSearch must be true and the name must pass
        // isEnabled. With webSearch true and enabledTools null, all three web entries below
        // appear.
        if (webSearch && isEnabled(enabledTools, "recherche_web")) {
            appendLine("- « recherche_web » : recherche web GÉNÉRIQUE, disponible MAINTENANT.")
            appendLine("  À utiliser pour un fait précis, un prix, un horaire, un lieu, une vérification")
            appendLine("  (« qui/quoi/où » factuel). MAIS pour l'ACTUALITÉ, utilise TOUJOURS d'abord")
            appendLine("  « actualites » ci-dessous : recherche_web n'est qu'un complément si")
            appendLine("  les sources sélectionnées n'ont rien donné. Appelle l'outil AVANT de répondre")
            appendLine("  plutôt que de dire que tu ne peux pas chercher. Annonce brièvement")
            appendLine("  « Je vérifie… », puis cite la source en une phrase.")
            appendLine("  Le paramètre type de la recherche permet aussi de chercher des images,")
            appendLine("  des actualités ou des vidéos. Pour des IMAGES : insère chacune dans ta")
            appendLine("  réponse avec EXACTEMENT ![titres](url de la vignette), sur des lignes")
            appendLine("  séparées — l'application les affiche dans le fil de la discussion.")
        }
        // This entry and the one above each tell the model when to prefer the other tool. Either
        // one can still be filtered out on its own, and the remaining text then refers to an
        // absent tool.
        if (webSearch && isEnabled(enabledTools, "actualites")) {
            appendLine("- « actualites » : la UNE des médias préférés de l'utilisateur (ses")
            appendLine("  sources dans les Réglages). À utiliser pour « montre-moi mes médias »,")
            appendLine("  « la une de mes sources », « quoi de neuf chez eux » — et pour UNE précise.")
            appendLine("  Le paramètre sujet (facultatif) filtre la une sur un sujet : si le résultat")
            appendLine("  est vide ou partiel, dis-le honnêtement et propose « recherche_web ».")
            appendLine("  RÈGLE : pour « l'actualité SUR un sujet précis », le réflexe est d'abord")
            appendLine("  « recherche_web » (Brave) ; réserve actualites à la une")
            appendLine("  des sources de l'utilisateur ou à sa demande explicite.")
        }
        // Saving an image from a URL is grouped with the web tools, so it also disappears when
        // webSearch is false.
        if (webSearch && isEnabled(enabledTools, "enregistrer_image")) {
            appendLine("- « enregistrer_image » enregistre dans le dossier d'images du projet")
            appendLine("  une image du web à partir de son URL : à utiliser quand l'utilisateur veut garder")
            appendLine("  une image trouvée dans le projet en cours.")
        }
        // From here on, entries other than the page-reading one depend only on enabledTools. They
        // are listed even when webSearch is false.
        if (isEnabled(enabledTools, "musique")) {
            appendLine("- « musique » joue une webradio du genre demandé (les genres")
            appendLine("  préférés de l'utilisateur sont dans les Réglages). Si l'utilisateur ne précise")
            appendLine("  pas de genre et que plusieurs sont configurés, DEMANDE d'abord lequel il")
            appendLine("  veut écouter ; pour arrêter la musique, action=arreter.")
        }
        // The agenda description spells out the accepted day phrases and which parameters are
        // optional. The model can then ask for missing fields before calling the tool.
        if (isEnabled(enabledTools, "agenda")) {
            appendLine("- « agenda » : agenda Android de l'utilisateur. action=ajouter crée un")
            appendLine("  rendez-vous (pose d'abord les questions manquantes : titre, jour, heure ;")
            appendLine("  lieu, durée et AGENDA cible facultatifs ; jour = aujourd'hui, demain, lundi,")
            appendLine("  lundi prochain, dans 3 jours, 14/03… ; une date passée est refusée).")
            appendLine("  action=consulter liste ses prochains rendez-vous (avec leur agenda),")
            appendLine("  action=agendas liste ses agendas disponibles. L'utilisateur a plusieurs")
            appendLine("  agendas : s'il veut écrire dans un agenda précis, demande lequel ou")
            appendLine("  utilise le paramètre agenda ; s'il ne sait pas, propose action=agendas.")
        }
        // The text tells the model not to retry location after a refusal. That rule lives only in
        // the prompt; nothing in this builder enforces it.
        if (isEnabled(enabledTools, "autour_de_moi")) {
            appendLine("- « autour_de_moi » connaît la position de l'utilisateur et cherche autour")
            appendLine("  de lui : « où suis-je ? » (sans paramètre) ou les 4 lieux les plus proches")
            appendLine("  (« station service », « pharmacie »… paramètre quoi) avec distances et liens")
            appendLine("  geo: universels qui s'ouvrent dans Google Maps, Waze ou toute autre")
            appendLine("  application de navigation. La localisation est demandée à l'utilisateur")
            appendLine("  au premier usage ; s'il refuse, ne réessaie pas sans le lui demander.")
        }
        if (isEnabled(enabledTools, "sorties")) {
            appendLine("- « sorties » : sorties, événements, visites, idées de week-end")
            appendLine("  autour de l'utilisateur (position du téléphone) ou d'une ville. Pour « que faire")
            appendLine("  aujourd'hui / ce week-end ? », appelle-le sans query. Ne confonds pas avec")
            appendLine("  actualites (actualités) ni autour_de_moi (commerces, lieux).")
        }
        if (isEnabled(enabledTools, "meteo")) {
            appendLine("- « meteo » donne la météo réelle et les prévisions d'une ville")
            appendLine("  (paramètre ville facultatif si une ville par défaut est configurée).")
        }
        // page_web is gated only by its own name, not by webSearch. Its numbered shopping sequence
        // and fallback order are passed to the model as one continuous block of lines.
        if (isEnabled(enabledTools, "page_web")) {
            appendLine("- « page_web » pilote la page web affichée dans la visionneuse,")
            appendLine("  comme un navigateur : action=ouvrir (URL), action=attendre (ms de chargement),")
            appendLine("  action=chercher (tape dans le champ de recherche DU SITE et valide),")
            appendLine("  action=examiner (liste les liens/boutons/champs VISIBLES avec leurs")
            appendLine("  coordonnées x,y — c'est ainsi que tu « vois » la page), action=lire (le texte")
            appendLine("  visible : titres et prix des produits), action=cliquer (par libellé, ou aux")
            appendLine("  coordonnées « x,y » vues à l'examen), action=taper, action=defiler (haut/bas).")
            appendLine("  Workflow d'achat — NE RELANCE JAMAIS action=chercher si la recherche")
            appendLine("  a déjà été faite dans cette conversation : la page affichée contient déjà")
            appendLine("  les résultats. Séquence exacte : 1) ouvrir le site, 2) attendre 3000,")
            appendLine("  3) chercher le produit (une seule fois, la réponse contient déjà les")
            appendLine("  produits et prix), 4) présenter la liste, 5) quand l'utilisateur choisit :")
            appendLine("  action=ouvrir_produit avec texte=SON NUMÉRO (ex. « 3 ») — cela ouvre la")
            appendLine("  fiche et te la donne, n'utilise PAS cliquer/lire/examiner pour ça,")
            appendLine("  6) décrire le produit et demander confirmation,")
            appendLine("  7) action=ajouter_panier (la garantie est refusée automatiquement),")
            appendLine("  8) action=lire_panier et annoncer le contenu. Sur Amazon et Houra, utilise TOUJOURS")
            appendLine("  ces actions rapides (extraire, ouvrir_produit, fiche_produit, ajouter_panier,")
            appendLine("  lire_panier) ; lire/examiner/capturer seulement si elles échouent.")
            appendLine("  « Montre / lis mon panier Amazon » : action=lire_panier directement (ouvre la page panier).")
            appendLine("  COURSES HOURA (houra.fr, courses alimentaires) : mêmes actions — ouvrir https://www.houra.fr/,")
            appendLine("  chercher (une fois), ouvrir_produit, fiche_produit (dire les allergènes s'il y en a),")
            appendLine("  ajouter_panier après un « oui », lire_panier (texte=houra si rien n'est ouvert).")
            appendLine("  Si Houra demande le code postal : demande-le à voix haute puis action=code_postal.")
            appendLine("  Utilisateurs âgés, malvoyants ou non voyants : phrases courtes, 3 choix au plus à la")
            appendLine("  fois, toujours confirmer avant d'ajouter, annoncer le total du panier. Ne demande")
            appendLine("  JAMAIS de mot de passe ; ne clique jamais « Commander » ni « Passer la commande ». Pages clés (panier, compte,")
            appendLine("  commande) :")
            appendLine("  souvent des URL DIRECTES que l'utilisateur peut donner — ouvre-les avec")
            appendLine("  action=ouvrir sans hésiter ; demande l'URL à l'utilisateur si nécessaire.")
            appendLine("  Si un clic échoue : NE RENONCE PAS — 1) action=examiner (liste éléments et")
            appendLine("  coordonnées), 2) si absent : action=capturer (vision IA de l'écran), 3) clique")
            appendLine("  aux coordonnées « x,y » repérées. L'utilisateur peut aussi te donner l'URL")
            appendLine("  à ouvrir directement.")
        }
        // The else-if means the "web search not configured" notice appears only when webSearch is
        // false. When webSearch is true but lire_page_web is filtered out, neither branch writes
        // anything.
        if (webSearch && isEnabled(enabledTools, "lire_page_web")) {
            appendLine("- « lire_page_web » lit une page web par requête HTTP directe (SANS visionneuse) : à n'utiliser que pour les pages hors visionneuse, statiques. Pour la page AFFICHÉE dans la visionneuse — lister les produits et prix, décrire l'écran — c'est TOUJOURS « page_web » action=lire (DOM réel, sites dynamiques inclus). Ne confonds pas les deux.")
            appendLine("  son URL : à utiliser quand l'extrait de recherche ne suffit pas, ou quand")
            appendLine("  l'utilisateur demande de lire, résumer ou traduire une page.")
        } else if (!webSearch) {
            appendLine("- La recherche web n'est pas configurée sur cet appareil : ne prétends pas")
            appendLine("  chercher, et dis-le si la question exige une information récente.")
        }
        // A single check on lister_fichiers_projet emits the descriptions for five tools: listing,
        // reading, writing, deleting project files and updating projet.md. The other four names
        // are never checked on their own, so leaving them out of enabledTools hides nothing.
        if (isEnabled(enabledTools, "lister_fichiers_projet")) {
            appendLine("- Fichiers du projet : « lister_fichiers_projet » liste les fichiers,")
            appendLine("  « lire_fichier_projet » en lit un, « ecrire_fichier_projet » écrit ou")
            appendLine("  modifie un passage (projet.md, .md, .html, .css, .js),")
            appendLine("  « supprimer_fichier_projet » supprime un fichier. Les chemins sont relatifs au")
            appendLine("  dossier de l'application : notes sous documents/<projet>/, fichiers web sous")
            appendLine("  webpages/ (ex. webpages/index.html). Utilise-les quand l'utilisateur demande de")
            appendLine("  lire, corriger, ajouter ou supprimer du contenu d'un fichier.")
            appendLine("- « mettre_a_jour_projet » met à jour la synthèse projet.md du projet")
            appendLine("  courant (description, objectifs, tâches, notes).")
        }
        // lire_projet has its own check, separate from the file-tool group above. It can appear
        // without them, or be hidden while they remain.
        if (isEnabled(enabledTools, "lire_projet")) {
            appendLine("- « lire_projet » lit une partie de projet.md (objectifs, tâches,")
            appendLine("  notes). Tu ne connais que la description du projet : appelle cet outil SEULEMENT si la")
            appendLine("  question porte sur les objectifs, l'avancement, les tâches ou les notes du projet.")
        }
        }
    }.trimEnd()

    /** Prompt par défaut (avec recherche web, personnalité par défaut). */
    val DEFAULT: String = build(webSearch = true)

    /**
     * A null set means no filtering, so every name passes. An empty set blocks every name. For
     * example, with tools = setOf("meteo"), only "meteo" returns true; "agenda" returns false.
     */
    private fun isEnabled(tools: Set<String>?, name: String) = tools == null || name in tools
}
