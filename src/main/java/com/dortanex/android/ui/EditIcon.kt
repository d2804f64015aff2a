/*
 * Draws a pencil icon from six rounded strokes on a 22 dp canvas, tinted with the current content
 * color so it matches the surrounding content.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// Crayon dessiné en quelques traits.
@Composable
internal fun EditIcon(modifier: Modifier = Modifier) {
    // The tint is read here because a composition local cannot be read inside the non-composable
    // draw lambda.
    val tint = LocalContentColor.current
    Canvas(modifier = modifier.size(22.dp)) {
        // Every coordinate is a fraction of the shorter side, so a non-square modifier still gives
        // a square drawing anchored top-left.
        val s = size.minDimension
        // At 22 dp the stroke is 0.09 × 22 ≈ 2 dp.
        val stroke = s * 0.09f
        // Corps du crayon : deux segments parallèles.
        drawLine(
            tint,
            Offset(s * 0.30f, s * 0.58f),
            Offset(s * 0.64f, s * 0.24f),
            stroke,
            StrokeCap.Round
        )
        drawLine(
            tint,
            Offset(s * 0.42f, s * 0.70f),
            Offset(s * 0.76f, s * 0.36f),
            stroke,
            StrokeCap.Round
        )
        // Embouts (collé au corps).
        drawLine(tint, Offset(s * 0.64f, s * 0.24f), Offset(s * 0.76f, s * 0.36f), stroke, StrokeCap.Round)
        // The end caps reuse the body endpoints exactly, so the outline closes without gaps.
        drawLine(tint, Offset(s * 0.30f, s * 0.58f), Offset(s * 0.42f, s * 0.70f), stroke, StrokeCap.Round)
        // Pointe.
        drawLine(tint, Offset(s * 0.30f, s * 0.58f), Offset(s * 0.20f, s * 0.80f), stroke, StrokeCap.Round)
        // Both tip lines meet at (0.20, 0.80), closing the point against the lower body ends.
        drawLine(tint, Offset(s * 0.42f, s * 0.70f), Offset(s * 0.20f, s * 0.80f), stroke, StrokeCap.Round)
    }
}
