/*
 * Holds an agenda's numeric id and its name as an immutable value.
 */
package com.dortanex.android

internal data class Agenda(val id: Long, val nom: String)
