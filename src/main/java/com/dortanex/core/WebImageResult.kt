/*
 * Holds one image result as plain values, and originale is the only field that may be null.
 */
package com.dortanex.core

data class WebImageResult(
    val titre: String,
    val pageUrl: String,
    val vignette: String,
    val originale: String?,
    val largeur: Int,
    val hauteur: Int,
)
