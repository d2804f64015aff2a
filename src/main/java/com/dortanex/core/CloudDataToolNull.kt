package com.dortanex.core

/** Fournisseur par défaut, qui ne renvoie aucune valeur. */
internal val cloudDataToolNull: () -> Nothing? = { null }
