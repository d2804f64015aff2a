package com.dortanex.android

/** A note of the working folder, as the main screen lists it. */
data class StoredNote(val title: String, val text: String)
