package com.dortanex.android

/** A speech-recognition model that the main screen offers to download. */
data class SttModelDownloadOption(val label: String)
