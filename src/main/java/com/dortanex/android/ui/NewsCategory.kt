package com.dortanex.android.ui

import com.dortanex.core.NewsFeed

/** Catégorie du catalogue : un titre et ses flux. */
data class NewsCategory(val title: String, val feeds: List<NewsFeed>)
