package com.dortanex.android

import com.dortanex.android.notes.NoteIndexDiagnostic

/** Diagnostic de l'index des fiches sur le dossier de travail courant. */
internal fun DortanexRuntime.runIndexReport(query: String): String =
    NoteIndexDiagnostic.run(context, storage?.noteSource(), query, "monapp")
