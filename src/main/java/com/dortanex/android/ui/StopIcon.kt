/*
 * Draws a filled square with rounded corners in a fixed red on a 26dp canvas, without using the
 * content color.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A red rounded square, centred in the canvas. */
@Composable
fun StopIcon(modifier: Modifier = Modifier) {
    Canvas(modifier.size(26.dp)) {
        val w = size.minDimension
        // The side is 62% of the shorter dimension, so on a 26dp canvas it is about 16dp, leaving
        // about 5dp on each side.
        val side = w * 0.62f
        // Centring uses the full width and height, so a non-square canvas still puts the square in
        // the middle.
        drawRoundRect(
            color = StopRed,
            topLeft = Offset((size.width - side) / 2f, (size.height - side) / 2f),
            size = Size(side, side),
            cornerRadius = CornerRadius(w * 0.14f),
        )
    }
}

private val StopRed = Color(0xFFC62828)
