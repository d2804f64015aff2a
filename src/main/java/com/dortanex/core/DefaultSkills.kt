/*
 * Keeps the built-in skill index and the per-skill instruction texts, and merges them into stored
 * copies without losing stored content. mergeIndex takes a stored index and strips older version
 * markers. It then rewrites outdated tool lines inside their own section and appends every default
 * section whose id SkillCatalog.parse does not find, ending with the current marker.
 * mergeSkillFile does the same for one skill text: it replaces an untouched old default with the
 * new one, or else appends the default below the stored text. Once the current marker is present,
 * both merges return the stored text as is, apart from the contacts rewrites.
 */
package com.dortanex.core

/**
 * Index et fiches de skills livrés avec Talk. Chaque texte se termine par un
 * marqueur de version ; la fusion au démarrage le retrouve pour ajouter les
 * nouvelles compétences et fiches sans effacer le contenu déjà stocké.
 */
object DefaultSkills {

    /**
     * If this exact string appears anywhere in a stored index, mergeIndex returns that index
     * untouched. mergeIndex also writes it as the last line, so a merged index is not merged a
     * second time. Changing its value sends every stored index through the merge again.
     */
    const val INDEX_MARKER = "<!-- competences-par-defaut: 2026-11-29c -->"
    /**
     * Plays the same role for one skill text in mergeSkillFile: a stored text that contains it is
     * returned without the default being appended again. Changing its value re-runs the merge for
     * every stored file.
     */
    const val SKILL_FILE_MARKER = "<!-- fiche-par-defaut: 2026-11-29c -->"

    /** Marqueurs des versions précédentes de l'index. */
    private val LEGACY_MARKERS = listOf(
        "<!-- competences-par-defaut: 2026-11-29 -->",
        "<!-- competences-par-defaut: 2026-11-29b -->",
    )

    /**
     * Each section starts with "## " and the skill id alone on that line, followed by a
     * description and lines such as Local:, MCP:, Déclencheurs: or Préchargement:. defaultEntries
     * splits the text on these headings, so the id must stay first and a heading must be two
     * hashes followed by whitespace. The marker is interpolated at the end, which places it inside
     * the last section's text; defaultEntries removes it again.
     */
    const val INDEX = """
# Skills partagés
Choisir une compétence adaptée et charger sa fiche avant d'utiliser ses outils.

## projet
Lire, rechercher ou modifier les fichiers et la synthèse du projet courant.
Local: mettre_a_jour_projet, lister_fichiers_projet, lire_fichier_projet, ecrire_fichier_projet, supprimer_fichier_projet, lire_projet

## recherche_web
Vérifier un fait récent ou chercher une page, une image ou une vidéo sur le web.
Local: recherche_web, lire_page_web
Déclencheurs: cherche sur le web, recherche web, sur internet, actualité sur, actualites sur, actus sur

## actualites
Consulter la une des sources d'actualité choisies par l'utilisateur.
Local: actualites
Déclencheurs: actualité, actualités, la une, mes médias, mes sources, nouvelles, quoi de neuf, news
Préchargement: actualites

## images_web
Enregistrer dans le projet une image trouvée sur le web.
Local: enregistrer_image
Déclencheurs: enregistre cette image, garder cette image, sauvegarder cette image

## fichiers_cloud
Rechercher, lister ou lire des documents dans l'application cloud configurée.
MCP: list_files, search_files, read_file, file_history
Déclencheurs: fichier cloud, fichiers cloud, document cloud, documents cloud

## donnees_cloud
Découvrir les tables et consulter les données de l'application Proappli connectée, avec mémorisation du choix.
Local: donnees_cloud
Déclencheurs: données cloud, donnees cloud, fiche client, rechercher dans mes données, table de factures, chercher une facture, mes factures, dans mes données

## page_web
Piloter la page affichée dans la visionneuse web, notamment pour lire ou comparer des produits.
Local: page_web
Déclencheurs: page web, site web, panier, cherche sur ce site

## agenda
Consulter les agendas ou créer un rendez-vous sur l'appareil.
Local: agenda
Déclencheurs: agenda, rendez-vous, rendez vous, calendrier

## agenda_cloud
Gérer les événements de l'agenda de l'application Proappli connectée : consulter, créer, modifier, supprimer, trouver des créneaux libres et gérer les participants.
Local: agenda_cloud
Déclencheurs: agenda proappli, agenda de l'application, agenda cloud, événements de l'application, creneaux libres, créneaux libres, disponibilités, participants à un événement, invite un contact à un événement, modifier un événement, supprimer un événement

## meteo
Obtenir la météo et les prévisions d'une ville.
Local: meteo
Déclencheurs: météo, meteo, prévisions météo, temperature, quel temps

## sorties
Trouver des événements et idées de sorties près de l'utilisateur ou dans une ville.
MCP: search_public_events
Déclencheurs: sortie, sorties, que faire, événement, événements, evenement, evenements, ce week-end près de moi

## autour_de_moi
Trouver des lieux proches à partir de la position de l'utilisateur.
Local: autour_de_moi
Déclencheurs: autour de moi, près de moi, pres de moi, où suis-je, pharmacie proche

## musique
Lancer ou arrêter une webradio selon le genre demandé.
Local: musique
Déclencheurs: musique, radio, webradio, lance la radio, arrête la musique

## emails
Lire, classer et préparer des réponses aux mails personnels, uniquement à la demande.
Local: emails
Déclencheurs: mail, mails, email, emails, boîte mail, mes messages, courriel, revue des mails

## contacts
Gérer les contacts locaux (clients, fournisseurs, amis, famille) : chercher, lister, créer, modifier, supprimer et étiqueter.
Local: contacts
Déclencheurs: contact, contacts, fiche contact, carnet d'adresses, coordonnées, annuaire, carnet, client, clients, fournisseur, fournisseurs, ami, amis, famille, proche, proches, ajoute un contact, nouveau contact, modifie le contact, supprime le contact, liste mes contacts

## sites_web
Reconnaître les noms prononcés, ouvrir les sites canoniques et lister les sites consultés.
Local: sites_web, page_web
Déclencheurs: ouvre le site, ouvre houra, houra, oura, hourra, amazon, sites consultés, sites les plus consultés, sites populaires

$INDEX_MARKER
"""

    /**
     * Uses the same sixteen ids as the INDEX sections, with one text per section. The texts carry
     * no marker, because mergeSkillFile appends SKILL_FILE_MARKER itself. mergeSkillFile leaves an
     * id with no entry here unchanged.
     */
    val FILES: Map<String, String> = mapOf(

        "projet" to """
# Fichiers et synthèse du projet
Utilise ces outils seulement pour une demande portant sur le projet courant ou ses fichiers.
Lis un fichier avant de le corriger. Pour un gros fichier, préfère remplacer_texte ou supprimer_texte à une réécriture complète. Ne supprime un fichier que si l'utilisateur le demande explicitement. Pour une synthèse, utilise mettre_a_jour_projet ; pour les objectifs, tâches ou notes non présents dans le contexte, utilise lire_projet.
""".trimIndent(),

        "recherche_web" to """
# Recherche et lecture web
Utilise recherche_web pour vérifier un fait récent ou chercher un résultat précis. Pour la une des sources choisies par l'utilisateur, charge plutôt actualites. Utilise lire_page_web pour approfondir une page statique. N'affirme pas avoir vérifié une information sans avoir appelé l'outil.
""".trimIndent(),

        "actualites" to """
# Actualités
Talk précharge la une des médias sélectionnés pour une demande générale. Si un résultat préchargé est présent, réponds directement à partir de lui et ne rappelle pas actualites. Pour l'actualité sur un sujet précis, utilise plutôt recherche_web.
""".trimIndent(),

        "images_web" to """
# Images web
Utilise enregistrer_image uniquement lorsqu'on te demande de garder dans le projet une image trouvée sur le web. Ne l'appelle pas pour une simple recherche d'images.
""".trimIndent(),

        "fichiers_cloud" to """
# Fichiers de l'application cloud (lecture)
Travaille uniquement dans l'application cloud configurée par l'utilisateur ; l'application est injectée par Talk et ne peut pas être changée par toi. Utilise search_files pour retrouver un document par nom, list_files pour explorer un dossier, read_file pour lire son contenu et file_history pour consulter ses versions. search_files cherche les noms et dossiers, pas le texte du contenu. Si aucune application cloud n'est configurée, demande à l'utilisateur de la choisir dans les Réglages.
""".trimIndent(),

        "donnees_cloud" to """
# Données de l'application Proappli (lecture)
Utilise uniquement l'outil donnees_cloud : il garde le fil de l'application et de la table entre les messages.
1. Si l'utilisateur nomme une application, appelle apps puis use_app avec son nom ou son numéro ; sinon l'outil utilise l'application courante ou celle des Réglages. Une seule application à la fois ; en changer oublie la table précédente.
2. Pour un mot métier (« factures », « devis »), appelle tables avec ce mot. Si l'outil renvoie plusieurs tables numérotées (par exemple « Factures de service à la personne » et « Factures de formations »), présente-les telles quelles et demande laquelle utiliser. À la réponse (« la deuxième »), appelle choose avec le numéro ou le libellé.
3. Une fois la table choisie, appelle search avec les mots de l'utilisateur. Pour affiner, appelle filter avec une colonne renvoyée par choose et une valeur. Montre un extrait court en citant la table et l'application ; propose d'affiner.
N'utilise jamais une recherche web pour ces données, n'invente aucun résultat et ne modifie aucune donnée. Les droits du compte sont vérifiés par le serveur à chaque appel ; les champs masqués ne sont jamais affichés.
""".trimIndent(),

        "page_web" to """
# Piloter la page web
La page_web agit uniquement sur la page affichée dans la visionneuse. Examine la page avant de cliquer. Pour un achat, présente au plus 3 choix à la fois, confirme le produit et demande un « oui » avant de l'ajouter au panier. Ne passe jamais commande, ne demande jamais de mot de passe et laisse l'utilisateur saisir lui-même ses identifiants. Si l'utilisateur est malvoyant, reste particulièrement concis et annonce le prix et le total.
""".trimIndent(),

        "agenda" to """
# Agenda
Pour créer un rendez-vous, recueille les informations manquantes avant l'appel. Pour consulter ou choisir un agenda, utilise les actions correspondantes. Respecte les permissions Android.
""".trimIndent(),

        "agenda_cloud" to """
# Agenda Proappli (application connectée)
Utilise agenda_cloud pour l'agenda de l'application Proappli choisie dans les Réglages. Ne le confonds pas avec l'outil agenda, qui agit uniquement sur le calendrier du téléphone.
Commence par list pour découvrir les agendas et leurs identifiants, puis items pour consulter les événements et free_slots pour proposer des créneaux.
Pour save, delete ou attendees, l'outil renvoie l'aperçu du serveur sans rien écrire. Présente cet aperçu à l'utilisateur, puis appelle confirm seulement après un « oui » explicite ; appelle cancel s'il refuse. Ne dis jamais qu'un événement est créé avant confirm.
Si le compte est en lecture seule, le serveur refusera l'écriture : explique-le plutôt que d'insister. N'utilise pas search_public_events pour un rendez-vous privé.
""".trimIndent(),

        "meteo" to """
# Météo
Utilise meteo pour la météo réelle. Si aucune ville ni ville par défaut n'est disponible, demande une ville plutôt que d'en inventer une.
""".trimIndent(),

        "sorties" to """
# Sorties et événements
Appelle search_public_events pour trouver des événements. Pour « que faire ? » ou des idées générales, utilise ideas=true. Si l'utilisateur donne une ville, passe city ; sinon, l'application ajoute la position du téléphone lorsque disponible. Si la position est refusée, demande une ville. Présente quelques idées, indique dates, lieux et sources, et ne lis pas les URL à voix haute.
""".trimIndent(),

        "autour_de_moi" to """
# Lieux proches
Utilise autour_de_moi pour chercher des lieux proches ou répondre à « où suis-je ? ». La localisation n'est utilisée qu'avec l'autorisation Android ; en cas de refus, demande une ville ou une adresse.
""".trimIndent(),

        "musique" to """
# Musique
Utilise musique pour lancer une webradio du genre demandé ou arrêter la lecture. Si plusieurs genres favoris sont configurés et que la demande est vague, demande lequel choisir.
""".trimIndent(),

        "emails" to """
# Assistant email local
Les mails restent dans la base locale de l'application ; aucun contenu n'est envoyé au serveur Proappli ni au moteur de recherche web. Appelle `emails` avec action=sync uniquement quand l'utilisateur demande de lire ou actualiser ses mails. action=report prépare une revue courte ; ne lis pas les UID à voix haute et donne au plus 3 points importants à l'oral. Les fournisseurs distants ne sont utilisés que si l'utilisateur les a choisis explicitement ; si l'outil signale un fournisseur distant, réponds-le clairement à l'utilisateur.
action=sender_card donne la fiche d'un correspondant et action=sender_note y ajoute une note personnelle.
Pour toute création/suppression de règle et tout envoi, il faut une confirmation explicite dans un tour séparé : sans « oui », rien n'est modifié ni envoyé. Ne promets jamais prix, délai ou rendez-vous sans accord de l'utilisateur. Un brouillon doit rester éditable et l'utilisateur garde la main sur l'envoi.
""".trimIndent(),

        "contacts" to """
# Contacts de l'application
Les contacts sont enregistrés localement dans la base de l'application, commune à ses projets et non synchronisée avec le cloud pour le moment. Utilise contacts pour chercher, lister, créer, modifier ou supprimer une fiche. Cela couvre aussi bien les clients et fournisseurs que les amis ou la famille : les étiquettes (Perso, Pro, famille, client…) servent à les retrouver.
Avant une modification ou suppression, cherche d'abord la personne et vérifie qu'il n'y a pas plusieurs homonymes ; demande une précision si nécessaire. Les listes sont limitées à 5 noms numérotés : lis seulement prénom et nom, et donne les autres détails sur demande (action get). Pour get/update/delete, donne le numero affiché. Une suppression exige une question de confirmation puis un « oui » dans un tour suivant ; sans ce oui, rien n'est supprimé. Ne crée une fiche que si l'utilisateur le demande clairement.
Les mêmes fiches sont éditables dans l'écran « Contacts » du tiroir, qui permet aussi d'importer un VCF ; une modification faite à l'écran est immédiatement visible à la voix et inversement.
""".trimIndent(),

        "sites_web" to """
# Sites web connus et consultés
Avant d'ouvrir un site nommé à l'oral, appelle sites_web avec action=resolve et la phrase entendue (ex. « Houra », « Oura », « Hourra »). Ouvre uniquement l'URL canonique renvoyée avec page_web. N'invente jamais un domaine si le site est inconnu ou si plusieurs résultats correspondent : demande une précision ou l'URL. Pour « quels sites je consulte le plus ? », utilise action=list. Talk enregistre les domaines ouverts et compte les visites ; les alias et prononciations servent à corriger les erreurs de transcription.
""".trimIndent(),
    )

    /** Anciens textes par défaut : une fiche restée identique est remplacée par le nouveau texte. */
    private val LEGACY_FILES = mapOf(
        "donnees_cloud" to """
# Données de l'application cloud (lecture)
Travaille uniquement dans l'application cloud configurée. Utilise list_metadata_tables et get_metadata pour découvrir les tables et champs, puis search_records pour une recherche métier ou select_rows pour filtrer une table connue. Les réponses sont limitées par les droits du compte et les champs masqués le restent. Si l'application n'est pas configurée ou si la table est incertaine, demande une précision. N'invente jamais de résultat.
""".trimIndent(),
    )

    /** Anciennes lignes d'outils remplacées par « Local: id » dans la section correspondante de l'index. */
    private val UPDATED_TOOL_LINES = mapOf(
        "donnees_cloud" to "MCP: list_apps, list_metadata_tables, get_metadata, select_rows, search_records",
    )

    /** Corrections appliquées à une fiche contacts déjà stockée. */
    private val CONTACTS_REWRITES = listOf(
        "Pour update/delete, réutilise l'UID renvoyé par search." to
            "Les listes sont limitées à 5 noms numérotés : lis seulement prénom et nom, et donne les autres détails sur demande (action get). Pour get/update/delete, donne le numero affiché.",
        " Un UID est interne : ne le lis pas à voix haute." to "",
    )

    /**
     * Returns the stored index extended with the missing default sections. A blank input yields
     * all default sections followed by the marker.
     */
    fun mergeIndex(existing: String): String {
        // This early exit makes a second call return the same text, and it leaves any later edit
        // of a merged index alone.
        if (existing.contains(INDEX_MARKER)) return existing
        var content = existing.trimEnd()
        // Removes every older marker so that only the current one remains after the append below.
        // Calling trimEnd after each removal stops trailing blank lines from piling up.
        LEGACY_MARKERS.forEach { content = content.replace(it, "").trimEnd() }
        // The contains check scans the whole index, but the replacement happens only inside the
        // matching section, so the same line under another heading is kept.
        UPDATED_TOOL_LINES.forEach { (id, replacement) ->
            if (content.contains(replacement)) {
                // Uses multiline and dot-all mode. It matches from a heading line holding exactly
                // this id, with trailing spaces or a carriage return allowed, lazily up to the
                // next "## " heading or the end of input. For example, in "##
                // donnees_cloud\nDesc\nMCP: list_apps, ...\n\n## page_web", the match stops just
                // before "## page_web".
                val sectionPattern = Regex(
                    """(?ms)^##[ \t]+${Regex.escape(id)}[ \t]*\r?$.*?(?=^##[ \t]+|\z)""",
                )
                // Within that section only, replaces the old tool line with "Local: id", which is
                // the line the current INDEX has for donnees_cloud.
                content = sectionPattern.replace(content) { match ->
                    match.value.replace(replacement, "Local: $id")
                }.trimEnd()
            }
        }
        // Reads the ids back through SkillCatalog.parse so that a section already stored is not
        // appended again, even if its text was edited. The comparison uses the id only.
        val existingIds = SkillCatalog.parse(content).skills.map { it.id }.toSet()
        // Keeps INDEX order, so appended sections follow the default order.
        val additions = defaultEntries.filterNot { it.first in existingIds }
        return buildString {
            append(content)
            // Separates stored content from the additions with one blank line. This is skipped on
            // blank content so the result does not start with empty lines.
            if (content.isNotBlank()) append("\n\n")
            // Each added section is followed by a blank line, which also separates the last one
            // from the marker. For example, a stored index holding only projet and recherche_web
            // gets the other fourteen sections appended, then the marker.
            additions.forEach { append(it.second).append("\n\n") }
            append(INDEX_MARKER).append('\n')
        }
    }

    /**
     * Merges the stored text for skill id with its current default. It returns the result ending
     * with SKILL_FILE_MARKER and a newline, unless the id has no default.
     */
    fun mergeSkillFile(id: String, stored: String): String {
        var content = stored
        // The contacts corrections run before the marker check, so they also reach texts that
        // already carry the current marker. Each pair is a plain literal replacement, and a stored
        // text without the old sentence stays unchanged. The first pair produces the same sentence
        // that the current contacts default contains.
        if (id == "contacts") {
            CONTACTS_REWRITES.forEach { (old, new) -> content = content.replace(old, new) }
        }
        // The text is already merged: return it, keeping any contacts rewrite made above.
        if (content.contains(SKILL_FILE_MARKER)) return content
        // With no default for this id, the text is returned without a marker, so this path is
        // taken again on every call.
        val default = FILES[id]?.trimIndent()?.trimEnd() ?: return content
        val current = content.trimEnd()
        val legacyDefault = LEGACY_FILES[id]?.trimIndent()?.trimEnd()
        val merged = when {
            // A stored text counts as untouched only if it exactly matches the old default after
            // trailing whitespace is trimmed. A single edited character keeps the stored text and
            // appends the new default. For example, the old donnees_cloud text becomes the new
            // default, a blank line and the marker.
            legacyDefault != null && current == legacyDefault -> default
            else -> "$current\n\n$default"
        }
        // Puts the marker on its own line after a blank line, so the next call returns at the
        // marker check.
        return "$merged\n\n$SKILL_FILE_MARKER\n"
    }

    /** Sections de l'index par défaut, associées à leur identifiant de skill. */
    private val defaultEntries: List<Pair<String, String>> by lazy {
        // Splitting on the headings yields the title and intro line first, which drop(1) discards;
        // each remaining chunk starts with its id. The value is computed once, on first use.
        INDEX.trim().split(Regex("""(?m)^##\s+""")).drop(1).mapNotNull { entry ->
            val name = entry.lineSequence().firstOrNull()?.trim().orEmpty()
            // Only the last chunk contains the marker. Removing it keeps the marker out of
            // appended sections, since mergeIndex appends the marker separately.
            val content = entry.replace(INDEX_MARKER, "").trimEnd()
            // Restores the heading prefix that split removed, so each pair is the id and its full
            // "## id" section. A chunk whose first line is blank is dropped.
            if (name.isBlank()) null else name to "## $content"
        }
    }
}
