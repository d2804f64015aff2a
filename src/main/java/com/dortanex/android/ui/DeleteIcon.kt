/*
 * Draws a red trash-can outline on a 22dp canvas: a rim line, a raised loop above it, a rounded
 * body and two inner slats.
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun DeleteIcon(modifier: Modifier = Modifier) {
    Canvas(modifier.size(22.dp)) {
        // Every coordinate is a fraction of minDimension, so on a 100px canvas the stroke is 8.5px
        // and the rim runs at y=28 from x=16 to 84.
        val stroke = size.minDimension * 0.085f
        val rimY = size.minDimension * 0.28f
        // x also scales by minDimension, so a non-square canvas still gets a square drawing
        // anchored top-left.
        val dx = size.minDimension
        drawLine(DeleteRed, Offset(dx * 0.16f, rimY), Offset(dx * 0.84f, rimY), stroke, StrokeCap.Round)
        val knob = size.minDimension * 0.18f
        val kx = size.minDimension * 0.38f
        // Uprights at 38% and 62% rise from the rim to 18% height, closed by the top line.
        drawLine(DeleteRed, Offset(kx, rimY), Offset(kx, knob), stroke, StrokeCap.Round)
        drawLine(DeleteRed, Offset(dx * 0.62f, rimY), Offset(dx * 0.62f, knob), stroke, StrokeCap.Round)
        drawLine(DeleteRed, Offset(kx, knob), Offset(dx * 0.62f, knob), stroke, StrokeCap.Round)
        // Body outline spans x 22–78% and y 34–84%.
        drawRoundRect(
            color = DeleteRed,
            topLeft = Offset(dx * 0.22f, size.minDimension * 0.34f),
            size = Size(dx * 0.56f, size.minDimension * 0.5f),
            cornerRadius = CornerRadius(size.minDimension * 0.08f, size.minDimension * 0.08f),
            style = Stroke(width = stroke),
        )
        // Slats at 40% and 60% width run from 46% to 70% height.
        val slatY = size.minDimension * 0.46f
        val slatBottom = size.minDimension * 0.7f
        val left = 0.4f
        drawLine(DeleteRed, Offset(dx * left, slatY), Offset(dx * left, slatBottom), stroke, StrokeCap.Round)
        val right = 0.6f
        drawLine(DeleteRed, Offset(dx * right, slatY), Offset(dx * right, slatBottom), stroke, StrokeCap.Round)
    }
}

private val DeleteRed = Color(0xFFC62828)
