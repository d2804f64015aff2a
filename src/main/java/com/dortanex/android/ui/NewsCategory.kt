package com.dortanex.android.ui

/** Catégorie du catalogue : un titre et ses flux. */
data class NewsCategory(val title: String, val feeds: List<NewsFeed>)
