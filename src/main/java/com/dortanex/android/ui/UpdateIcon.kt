package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Icône « mise à jour » : arc presque fermé terminé par une pointe de flèche. */
@Composable
fun UpdateIcon(modifier: Modifier = Modifier) {
    val tint = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier.size(22.dp)) {
        // Sizes derive from the smaller side, so the icon stays square; at 22dp the arc is 17.6dp
        // wide with a 2.64dp stroke.
        val s = size.minDimension
        // Arc presque fermé (280°), centré.
        drawArc(
            color = tint,
            startAngle = 40f,
            sweepAngle = 280f,
            useCenter = false,
            topLeft = Offset((size.width - s * 0.8f) / 2f, (size.height - s * 0.8f) / 2f),
            size = Size(s * 0.8f, s * 0.8f),
            style = Stroke(width = s * 0.12f)
        )
        // Pointe de flèche (triangle orienté vers le haut) en haut à droite de l'arc.
        val cx = size.width * 0.86f
        // Angles run clockwise from three o'clock, so the arc ends at 320°, upper right, where
        // this arrowhead sits.
        val cy = size.height * 0.32f
        val a = s * 0.16f
        val path = Path().apply {
            moveTo(cx, cy - a)
            lineTo(cx + a, cy)
            lineTo(cx - a, cy)
            close()
        }
        drawPath(path, tint)
    }
}
