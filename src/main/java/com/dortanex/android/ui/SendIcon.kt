/*
 * Draws an upward arrow as three round-capped strokes of equal width in the current content color
 * on a 24dp canvas.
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

/** A canvas-drawn arrow pointing up. */
@Composable
fun SendIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val w = size.minDimension
        val r = StrokeCap.Round
        // The shaft is centred on the canvas width, while heights and offsets use w, the shorter
        // side.
        val cx = size.width / 2f
        drawLine(color, Offset(cx, w * 0.82f), Offset(cx, w * 0.18f), w * 0.09f, r)
        // Both head strokes start 0.24·w either side of centre at height 0.42·w and meet the
        // shaft's tip at 0.18·w.
        drawLine(color, Offset(cx - w * 0.24f, w * 0.42f), Offset(cx, w * 0.18f), w * 0.09f, r)
        drawLine(color, Offset(cx + w * 0.24f, w * 0.42f), Offset(cx, w * 0.18f), w * 0.09f, r)
    }
}
