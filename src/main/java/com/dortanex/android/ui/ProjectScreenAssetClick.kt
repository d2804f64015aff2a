package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.dortanex.core.ProjectAsset

/** Click handler of an asset row, forwarding its captured state. */
class ProjectScreenAssetClick(
    private val expanded: Boolean,
    private val onOpen: () -> Unit,
    private val asset: ProjectAsset,
    private val scope: RowScope,
    private val onSelect: (ProjectAsset) -> Unit,
    private val selected: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * assetRowClick makes every decision. This class only carries the row's state so it fits where
     * a plain () -> Unit is expected.
     */
    override fun invoke(): Unit =
        assetRowClick(expanded = expanded, onOpen = onOpen, asset =
            asset, scope = scope, onSelect =
            onSelect, selectedState =selected)
}

/**
 * A tap on a file's row: a row not chosen yet becomes the chosen one ([selectedState]) and hands
 * its file's text to the screen's draft ([onSelect]); a tap on the chosen row ([expanded]) opens
 * the file ([onOpen]).
 */
internal fun assetRowClick(
    expanded: Boolean,
    onOpen: () -> Unit,
    asset: ProjectAsset,
    scope: RowScope,
    onSelect: (ProjectAsset) -> Unit,
    selectedState: MutableState<Boolean>,
) {
    if (expanded) {
        onOpen()
    } else {
        selectedState.value = true
        onSelect(asset)
    }
}
