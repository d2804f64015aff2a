package com.dortanex.android.ui

import androidx.compose.ui.graphics.Color

/**
 * glasses defaults to false when omitted; style is an unchecked Int.
 */
private data class AvatarPalette(
    val background: Color,
    val skin: Color,
    val hair: Color,
    val style: Int,
    val glasses: Boolean = false
)
