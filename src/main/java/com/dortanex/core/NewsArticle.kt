/*
 * Holds one news article as an immutable value; equality compares all five fields, including the
 * unparsed date string.
 */
package com.dortanex.core

data class NewsArticle(
    val titre: String,
    val url: String,
    val extrait: String,
    val date: String,
    val source: String,
)
