package com.dortanex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Accès texte (vide si absent) à un champ de l'objet d'arguments JSON. */
private fun JsonObject.string(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull ?: ""
