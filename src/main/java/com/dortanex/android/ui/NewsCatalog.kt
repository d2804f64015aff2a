/*
 * Builds a fixed, in-memory catalogue of news RSS feeds grouped into titled categories, and
 * derives lookup data from it. Two private helpers turn a search term into a Google News RSS
 * search URL and a region slug into an actu.fr feed URL; the category list is built once, when the
 * object is first initialized, using them, including one generated feed per department name. The
 * URL sets below are computed from categories during the same initialization, so they must stay
 * declared after it, since Kotlin initializes object properties in textual order. nameOf rescans
 * the same list on each call.
 */
package com.dortanex.android.ui

import com.dortanex.core.NewsFeed
import java.net.URLEncoder

/**
 * Catalogue des flux d'actualité, regroupés par catégories.
 */
object NewsCatalog {

    /**
     * Prefixes the term with "actualites " and form-encodes the whole query with URLEncoder, so
     * spaces become '+' and characters such as ':' or accented letters become %XX escapes; for
     * example "site:reuters.com" becomes "actualites+site%3Areuters.com". The language and country
     * parameters are fixed to French for every query.
     */
    private fun googleNews(territoire: String): String =
        "https://news.google.com/rss/search?q=" + URLEncoder.encode("actualites $territoire", "UTF-8") +
            "&hl=fr&gl=FR&ceid=FR:fr"

    private fun actu(slug: String) = "https://actu.fr/$slug/rss.xml"

    // Les 101 départements, chacun interrogé via Google News.
    private val DEPARTEMENT_NAMES: List<String> = listOf(
        "Ain","Aisne","Allier","Alpes-de-Haute-Provence","Hautes-Alpes","Alpes-Maritimes",
        "Ardèche","Ardennes","Ariège","Aube","Aude","Aveyron","Bouches-du-Rhône","Calvados",
        "Cantal","Charente","Charente-Maritime","Cher","Corrèze","Corse-du-Sud","Haute-Corse",
        "Côte-d'Or","Côtes-d'Armor","Creuse","Dordogne","Doubs","Drôme","Eure","Eure-et-Loir",
        "Finistère","Gard","Haute-Garonne","Gers","Gironde","Hérault","Ille-et-Vilaine","Indre",
        "Indre-et-Loire","Isère","Jura","Landes","Loir-et-Cher","Loire","Haute-Loire",
        "Loire-Atlantique","Loiret","Lot","Lot-et-Garonne","Lozère","Maine-et-Loire","Manche",
        "Marne","Haute-Marne","Mayenne","Meurthe-et-Moselle","Meuse","Morbihan","Moselle",
        "Nièvre","Nord","Oise","Orne","Pas-de-Calais","Puy-de-Dôme","Pyrénées-Atlantiques",
        "Hautes-Pyrénées","Pyrénées-Orientales","Bas-Rhin","Haut-Rhin","Rhône","Haute-Saône",
        "Saône-et-Loire","Sarthe","Savoie","Haute-Savoie","Paris","Seine-Maritime","Seine-et-Marne",
        "Yvelines","Deux-Sèvres","Somme","Tarn","Tarn-et-Garonne","Var","Vaucluse","Vendée",
        "Vienne","Haute-Vienne","Vosges","Yonne","Territoire de Belfort","Essonne","Hauts-de-Seine",
        "Seine-Saint-Denis","Val-de-Marne","Val-d'Oise","Guadeloupe","Martinique","Guyane",
        "La Réunion","Mayotte",
    )

    /**
     * Category order is significant because defaultCheckedUrls takes only the first entry. The
     * last category is generated from DEPARTEMENT_NAMES, with the raw name as the display label
     * and an encoded search URL, so names containing spaces or apostrophes are still valid in the
     * URL. If any URL appears twice in the catalogue, it collapses to a single entry in the
     * derived sets.
     */
    val categories: List<NewsCategory> = listOf(
        NewsCategory("Presse française", listOf(
            NewsFeed("Le Figaro", "https://www.lefigaro.fr/rss/figaro_actualites.xml"),
            NewsFeed("La Croix", "https://www.la-croix.com/feeds/rss/site.xml"),
            NewsFeed("JDD", "https://www.lejdd.fr/rss.xml"),
            NewsFeed("Valeurs actuelles", "https://www.valeursactuelles.com/feed"),
            NewsFeed("Causeur", "https://www.causeur.fr/feed"),
            NewsFeed("Marianne", "https://www.marianne.net/rss.xml"),
            NewsFeed("France-Soir", "https://www.francesoir.fr/rss.xml"),
            NewsFeed("Epoch Times France", "https://www.epochtimes.fr/feed"),
        )),
        NewsCategory("TV / Radio / Tech", listOf(
            NewsFeed("CNews", "https://www.cnews.fr/rss.xml"),
            NewsFeed("Europe 1", "https://www.europe1.fr/rss.xml"),
            NewsFeed("TV Libertés", "https://tvl.fr/feed"),
            NewsFeed("01net", "https://www.01net.com/actualites/feed/"),
        )),
        NewsCategory("Internationaux", listOf(
            NewsFeed("NTD (EN)", "https://www.ntd.com/feed"),
            NewsFeed("RT France", "https://francais.rt.com/rss"),
            NewsFeed("RT (EN)", "https://www.rt.com/rss/"),
            NewsFeed("Nexus", "https://www.nexus.fr/feed/"),
            NewsFeed("Boulevard Voltaire", "https://www.bvoltaire.fr/feed/"),
            NewsFeed("Riposte Laïque", "https://ripostelaique.com/feed"),
            NewsFeed("Résistance républicaine", "https://resistancerepublicaine.com/feed/"),
            NewsFeed("The Guardian UK", "https://www.theguardian.com/uk/rss"),
            NewsFeed("The Guardian Monde", "https://www.theguardian.com/world/rss"),
        )),
        NewsCategory("Via Google News", listOf(
            NewsFeed("Mediapart", googleNews("site:mediapart.fr")),
            NewsFeed("Reuters", googleNews("site:reuters.com")),
            NewsFeed("AFP Factuel", googleNews("site:factuel.afp.com")),
        )),
        NewsCategory("Presse américaine", listOf(
            NewsFeed("Fox News", "https://feeds.foxnews.com/foxnews/latest"),
            NewsFeed("New York Post", "https://nypost.com/news/feed/"),
            NewsFeed("Breitbart", "https://www.breitbart.com/feed/"),
            NewsFeed("The Daily Caller", "https://dailycaller.com/feed/"),
            NewsFeed("National Review", "https://www.nationalreview.com/feed/"),
            NewsFeed("Washington Examiner", "https://www.washingtonexaminer.com/feed/"),
            NewsFeed("The American Conservative", "https://www.theamericanconservative.com/rss/"),
            NewsFeed("The Free Press", "https://www.thefp.com/feed"),
        )),
        NewsCategory(
            "Régions (actu.fr)",
            listOf(
                NewsFeed("Auvergne-Rhône-Alpes", actu("auvergne-rhone-alpes")),
                NewsFeed("Bourgogne-Franche-Comté", actu("bourgogne-franche-comte")),
                NewsFeed("Bretagne", actu("bretagne")),
                NewsFeed("Centre-Val de Loire", actu("centre-val-de-loire")),
                NewsFeed("Corse", actu("corse")),
                NewsFeed("Grand Est", actu("grand-est")),
                NewsFeed("Hauts-de-France", actu("hauts-de-france")),
                NewsFeed("Île-de-France", actu("ile-de-france")),
                NewsFeed("Normandie", actu("normandie")),
                NewsFeed("Nouvelle-Aquitaine", actu("nouvelle-aquitaine")),
                NewsFeed("Occitanie", actu("occitanie")),
                NewsFeed("Pays de la Loire", actu("pays-de-la-loire")),
                NewsFeed("Provence-Alpes-Côte d'Azur", actu("provence-alpes-cote-d-azur")),
            ),
        ),
        NewsCategory(
            "Départements (Google News)",
            DEPARTEMENT_NAMES.map { NewsFeed(it, googleNews(it)) },
        ),
    )

    /** Flux cochés par défaut (premier groupe = presse française). */
    val defaultCheckedUrls: Set<String> = categories.first().feeds.map { it.url }.toSet()

    /** Toutes les URL du catalogue. */
    val catalogUrls: Set<String> = categories.flatMap { it.feeds }.map { it.url }.toSet()

    /**
     * Flattens all categories on every call and returns the name of the first feed whose URL is
     * exactly equal to the argument, so when a URL is shared, the earlier category wins. An
     * unknown URL, or one spelled or encoded differently, finds no match, and orEmpty then returns
     * an empty string instead of null.
     */
    fun nameOf(url: String): String =
        categories.flatMap { it.feeds }.firstOrNull { it.url == url }?.name.orEmpty()
}
