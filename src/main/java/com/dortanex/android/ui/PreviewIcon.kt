/*
 * Draws an outlined eye icon in the current content color on a 22dp canvas, scaling every
 * coordinate by the canvas's shorter side.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A canvas-drawn eye built from quadratic curves. */
@Composable
fun PreviewIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    Canvas(modifier.size(22.dp)) {
        // All points are fractions of w, so on a 22dp square the stroke is about 2dp wide (22 ×
        // 0.09).
        val w = size.minDimension
        val stroke = Stroke(width = w * 0.09f)
        val eye = Path().apply {
            moveTo(w * 0.1f, w * 0.5f)
            // The upper lid runs from the left corner (0.1, 0.5) to the right corner (0.9, 0.5),
            // pulled up toward the control point at 0.16; the next curve mirrors it at 0.84 for
            // the lower lid.
            quadraticBezierTo(w * 0.5f, w * 0.16f, w * 0.9f, w * 0.5f)
            quadraticBezierTo(w * 0.5f, w * 0.84f, w * 0.1f, w * 0.5f)
            close()
        }
        drawPath(eye, color, style = stroke)
        // The pupil ring shares the eye's stroke and centre, with radius 0.14 of w.
        drawCircle(color, radius = w * 0.14f, center = Offset(w * 0.5f, w * 0.5f), style = stroke)
    }
}
