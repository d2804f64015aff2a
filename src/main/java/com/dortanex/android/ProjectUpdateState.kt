package com.dortanex.android

/** Where an update of projet.md stands, as the project screen shows it. */
sealed class ProjectUpdateState {
    data object Running : ProjectUpdateState()
    data class Done(val message: String) : ProjectUpdateState()
}
