/*
 * Lists a project's assets in storage and keeps only each asset's path.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

internal suspend fun listAssetPaths(store: ProappliStorage, project: String): List<String> =
    store.listAssets(project).map { it.path }
