package com.dortanex.core

/** Résultat d'une tentative d'ajout à l'agenda. */
enum class AgendaOutcome {
    /**
     * Adding a constant breaks exhaustive `when` expressions over this enum.
     */
    ADDED,
    OPENED_NATIVE,
    NEEDS_PERMISSION,
    NO_CALENDAR,
    CALENDAR_NOT_FOUND,
    ERROR,
}
