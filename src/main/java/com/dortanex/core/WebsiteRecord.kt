/*
 * Holds one website entry's text fields and its visit-tracking values.
 */
package com.dortanex.core

/**
 * Only nom and url have no defaults; id and lastVisited start as null.
 */
data class WebsiteRecord(
    val id: Long? = null,
    val uid: String = "",
    val nom: String,
    val prononciation: String = "",
    val aliases: String = "",
    val mots_cles: String = "", 
    val description: String = "",
    val categorie: String = "",
    val url: String,
    
    val visitCount: Long = 0,
    val lastVisited: Long? = null,
    val isSeed: Boolean = false
)
