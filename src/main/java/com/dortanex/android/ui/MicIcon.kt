/*
 * Draws a microphone from a capsule, a lower half-ring cradle, a stem and a base, then adds a
 * thicker diagonal slash when not listening. Every length is a fraction of the canvas's shorter
 * side. The draw lambda is rebuilt only when `listening` or its colour changes.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private val ListeningGreen = Color(0xFF2E7D32)
private val MutedGrey = Color(0xFF9E9E9E)

/**
 * Microphone glyph drawn on a canvas: green while listening, grey with a slash otherwise.
 * The draw lambda is cached via `remember` and keyed on the state and colour.
 */
@Composable
fun MicIcon(listening: Boolean, modifier: Modifier = Modifier) {
    val c = if (listening) ListeningGreen else MutedGrey
    val onDraw: DrawScope.() -> Unit = remember(listening, c) {
        {
            // At a 100 px side, stroke is 8.5 px and the capsule is 30 × 44 px, starting 12 px
            // down.
            val s = size.minDimension
            val stroke = s * 0.085f
            // Horizontal centring uses the full width, while vertical positions use `s` from the
            // top.
            val cx = size.width / 2f
            // Capsule body.
            val capW = s * 0.30f
            val capH = s * 0.44f
            // A corner radius of half the width gives the capsule fully round ends.
            val capTop = s * 0.12f
            drawRoundRect(
                color = c,
                topLeft = Offset(cx - capW / 2f, capTop),
                size = Size(capW, capH),
                cornerRadius = CornerRadius(capW / 2f, capW / 2f),
            )
            // Cradle arc.
            val arcR = s * 0.26f
            // The arc centre sits 0.02s above the capsule bottom, so the ring overlaps it.
            // Sweeping 0° to 180° draws the lower half, so at s = 100 the ring spans y 54 to 80
            // and the stem runs from 80 to 88.
            val arcY = capTop + capH - s * 0.02f
            drawArc(
                color = c,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(cx - arcR, arcY - arcR),
                size = Size(arcR * 2f, arcR * 2f),
                style = Stroke(width = stroke),
            )
            // Stem + base.
            drawLine(c, Offset(cx, arcY + arcR), Offset(cx, s * 0.88f), strokeWidth = stroke)
            drawLine(
                c,
                Offset(cx - s * 0.16f, s * 0.88f),
                Offset(cx + s * 0.16f, s * 0.88f),
                strokeWidth = stroke,
            )
            // The slash is drawn last, so it lies over the glyph and is 1.3 times the stroke
            // width.
            if (!listening) {
                // MicOff slash.
                drawLine(
                    MutedGrey,
                    Offset(s * 0.16f, s * 0.14f),
                    Offset(s * 0.84f, s * 0.86f),
                    strokeWidth = stroke * 1.3f,
                )
            }
        }
    }
    Canvas(modifier.size(28.dp), onDraw = onDraw)
}
