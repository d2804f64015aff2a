package com.dortanex.android.ui

import androidx.compose.ui.graphics.Color

/**
 * glasses defaults to false when omitted; style selects the extra hair shapes (an unchecked Int:
 * 0 and 6 match no branch, so they draw only the cap).
 */
internal data class AvatarPalette(
    val background: Color,
    val skin: Color,
    val hair: Color,
    val style: Int,
    val glasses: Boolean = false
)
