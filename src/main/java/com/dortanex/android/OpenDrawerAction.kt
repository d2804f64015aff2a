/*
 * Opens the given drawer as a suspending action; the CoroutineScope argument is not used, and the
 * call suspends until open() returns.
 */
package com.dortanex.android

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerAction(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { drawerState.open() } }
