package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.notes.StarredNote

/** Hashs des fiches retenues du projet, tirés des noms de fichiers du dossier « retenu ». */
internal fun starredHashes(store: ProappliStorage, project: String): Set<String> =
    store.listNames("documents/$project/retenu")
        .mapNotNull(StarredNote::hashOfFileName)
        .toSet()
