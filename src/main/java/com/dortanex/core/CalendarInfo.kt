package com.dortanex.core

/** Informations sur un calendrier. */
data class CalendarInfo(val nom: String)
