/*
 * Draws small icons on a Compose Canvas, each sized 24dp except the 14dp status dot. Every
 * coordinate, radius and stroke width is a fraction of the canvas's smaller side, so the shapes
 * keep their proportions on any square size. All icons take their color from LocalContentColor,
 * except StatusDot, which only uses it as the default for its color parameter.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** ☰ hamburger menu icon. */
@Composable
fun MenuIcon(modifier: Modifier = Modifier) {
    // The composition-local is read here, in composable scope, because the Canvas draw lambda is a
    // DrawScope where it cannot be read.
    val tint = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val stroke = size.minDimension * 0.11f
        // The three bars sit at a quarter, half and three quarters of the height, and each runs
        // from 20% to 80% of the width.
        val ys = listOf(0.25f, 0.5f, 0.75f)
        ys.forEach { y ->
            drawLine(tint, Offset(size.minDimension * 0.20f, y * size.minDimension),
                Offset(size.minDimension * 0.80f, y * size.minDimension),
                strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}

/** Outlined folder icon. */
@Composable
fun FolderIcon(modifier: Modifier = Modifier) {
    val tint = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val stroke = size.minDimension * 0.09f
        val md = size.minDimension
        // Tab line, then the outlined body.
        val tabY = md * 0.32f
        drawLine(tint, Offset(md * 0.22f, tabY), Offset(md * 0.46f, tabY),
            strokeWidth = stroke, cap = StrokeCap.Round)
        // The body spans 18% to 82% horizontally and 28% to 78% vertically, so the tab line at 32%
        // falls just inside its top edge.
        val top = md * 0.28f
        drawRoundRect(
            tint,
            topLeft = Offset(md * 0.18f, top),
            size = Size(md * 0.64f, md * 0.50f),
            cornerRadius = CornerRadius(md * 0.12f, md * 0.12f),
            style = Stroke(width = stroke),
        )
    }
}

/** Clock face icon. */
@Composable
fun ClockIcon(modifier: Modifier = Modifier) {
    val tint = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val stroke = size.minDimension * 0.09f
        val c = Offset(size.minDimension * 0.5f, size.minDimension * 0.5f)
        val r = size.minDimension * 0.32f
        drawCircle(tint, radius = r, center = c, style = Stroke(width = stroke))
        // The end y equals the radius, so the hand stops short of the rim: on a 24-unit canvas the
        // center is at 12, the rim top at 4.32 and the hand tip at 7.68.
        drawLine(tint, c, Offset(c.x, r), strokeWidth = stroke, cap = StrokeCap.Round)
        // The second hand points down and to the right, toward 64% across and 56% down.
        drawLine(tint, c, Offset(size.minDimension * 0.64f, size.minDimension * 0.56f), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

/** Horizontal sliders icon. */
@Composable
fun SlidersIcon(modifier: Modifier = Modifier) {
    val tint = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val stroke = size.minDimension * 0.09f
        val md = size.minDimension
        // (y fraction, knob x fraction, unused third value)
        listOf(
            Triple(0.28f, 0.52f, 0.62f),
            Triple(0.50f, 0.30f, 0.72f),
            Triple(0.72f, 0.40f, 0.66f),
        ).forEach { (yf, kf, _) ->
            val y = md * yf
            drawLine(tint, Offset(md * 0.18f, y), Offset(md * 0.82f, y),
                strokeWidth = stroke, cap = StrokeCap.Round)
            // The knob radius is 1.1 times the stroke, about 0.1 of the side, and its x comes from
            // the second value of each triple.
            drawCircle(tint, radius = stroke * 1.1f, center = Offset(md * kf, y),
                style = Fill)
        }
    }
}

/** Status dot, drawn filled or as an outline. */
@Composable
fun StatusDot(modifier: Modifier = Modifier, color: Color = LocalContentColor.current,
              filled: Boolean = true) {
    Canvas(modifier.size(14.dp)) {
        val stroke = size.minDimension * 0.18f
        if (filled) {
            drawCircle(color, radius = size.minDimension * 0.32f,
                center = Offset(size.minDimension / 2f, size.minDimension / 2f))
        } else {
            // The outline stroke is centered on its 0.28 radius, so its outer edge reaches 0.37 of
            // the side, slightly past the 0.32 filled dot.
            drawCircle(color, radius = size.minDimension * 0.28f,
                center = Offset(size.minDimension / 2f, size.minDimension / 2f),
                style = Stroke(width = stroke))
        }
    }
}
