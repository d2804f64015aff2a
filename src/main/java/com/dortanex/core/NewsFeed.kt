package com.dortanex.core

/** Flux d'actualité du catalogue : son nom affiché et l'URL de son RSS. */
data class NewsFeed(val name: String, val url: String)
