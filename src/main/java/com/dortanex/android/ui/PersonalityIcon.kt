/*
 * Draws a fixed-size outline glyph of a head with a curved stroke below it, tinted with the
 * ambient content color so it follows whatever surface contains it.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Generic "person" glyph drawn with Compose Canvas primitives in the
 * current content color.
 */
@Composable
fun PersonalityIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    Canvas(modifier = modifier.size(24.dp)) {
        // Stroke and head radius scale with the canvas; at 24.dp the stroke is about 2.2.dp and
        // the head radius about 3.8.dp.
        val stroke = size.minDimension * 0.09f
        val headR = size.minDimension * 0.16f
        drawCircle(
            color = color,
            radius = headR,
            center = Offset(size.width / 2f, size.minDimension * 0.38f),
            style = Stroke(width = stroke),
        )
        // Sweeping 0° to 180° clockwise traces the lower half of an ellipse whose box starts just
        // above the head's bottom edge.
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(size.width / 2f - size.minDimension * 0.26f, size.minDimension * 0.48f),
            size = Size(size.minDimension * 0.52f, size.minDimension * 0.34f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}
