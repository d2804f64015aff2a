/*
 * A suspend callback that closes the drawer after navigating. It ignores the scope argument and
 * suspends until closing finishes.
 */
package com.dortanex.android

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerAfterNavigate(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
