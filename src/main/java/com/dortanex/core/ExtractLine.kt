/*
 * Line item pairing a title and path with a token count.
 */
package com.dortanex.core

data class ExtractLine(
    val title: String,
    val path: String,
    val tokens: Int,
)
