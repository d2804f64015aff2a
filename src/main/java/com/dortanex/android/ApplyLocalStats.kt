package com.dortanex.android

import com.dortanex.core.LocalTurnStats

/**
 * Replaces the runtime's local turn statistics with the given snapshot.
 */
suspend fun DortanexRuntime.applyLocalStats(stats: LocalTurnStats) {
    localStats = stats
}
