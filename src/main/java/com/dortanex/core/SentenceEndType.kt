package com.dortanex.core

/** Nature de la pause voulue après un fragment lu par le synthétiseur. */
enum class SentenceEndType {
    /** Fin forte (. ! ? …) : un silence plus marqué avant le suivant. */
    STRONG,

    /** Césure douce (, ; :) : petite pause. */
    SOFT,

    /** Coupure de sécurité sans ponctuation : enchaînement immédiat. */
    CUT,
}
