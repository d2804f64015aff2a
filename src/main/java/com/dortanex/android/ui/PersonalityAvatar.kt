/*
 * Renders a companion avatar as a clipped, bordered colored circle that holds a small face built
 * from Canvas circles, arcs and a line. The personality id picks a palette giving background, skin
 * and hair colors, a numeric hair style and a glasses flag, and any unknown id gets the same
 * values as "milo". Drawing order carries the layering: hair behind the face first, then the skin
 * circle, then the hair cap, curl, eyes, glasses and smile on top. Styles 0 and 6 match no extra
 * branch and get only the cap, and the selected flag changes only the ring color and width.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortanex.core.Personality

/**
 * Draws a per-companion vector avatar on a colored circle, rendered with
 * Compose Canvas primitives.
 *
 * Proportions are relative to the canvas, so they scale with [size].
 */
@Composable
fun PersonalityAvatar(
    personality: Personality,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    selected: Boolean = false,
) {
    // For example "alma" gives style 2 without glasses, so its avatar gets the back hair circle
    // but no curl and no lenses.
    val palette = paletteFor(personality.id)
    val ringColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }

    // The clip comes before background, so the fill is round, and the border uses the same
    // CircleShape so the ring follows that edge.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(palette.background)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = ringColor,
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The canvas takes 74% of the box, leaving a margin of skin-free background; at the
        // default 36.dp it is about 26.6.dp across.
        Canvas(modifier = Modifier.fillMaxSize(0.74f)) {
            // All measures derive from minDimension, so the face stays round on a non-square
            // canvas; on a 100px canvas radius is 30, the head center is (50, 52) and the stroke
            // is 4.5.
            val radius = this.size.minDimension * 0.30f
            val head = Offset(this.size.width / 2f, this.size.minDimension * 0.52f)
            val stroke = this.size.minDimension * 0.045f

            // Hair shapes that extend below the face, drawn first so the
            // face circle paints over them.
            if (palette.style in 2..3 || palette.style == 7) {
                // The circle is 12% larger than the face and shifted down by 6% of the canvas, so
                // it shows as hair along the sides and below the chin; at 100px it has radius 33.6
                // at y 58.
                drawCircle(
                    color = palette.hair,
                    radius = radius * 1.12f,
                    center = head + Offset(0f, this.size.minDimension * 0.06f),
                )
            }
            // Style 7: round shape on top of the head.
            if (palette.style == 7) {
                // At 100px this circle has radius 13 at y 22, which is exactly the top edge of the
                // face (52 − 30), so it sits half above the head.
                drawCircle(
                    color = palette.hair,
                    radius = this.size.minDimension * 0.13f,
                    center = Offset(this.size.width / 2f, this.size.minDimension * 0.22f),
                )
            }
            // Style 4: small round shape above the head.
            if (palette.style == 4) {
                // At 100px its radius is 10.5 at y 18, so it overlaps the head top at y 22
                // slightly.
                drawCircle(
                    color = palette.hair,
                    radius = radius * 0.35f,
                    center = Offset(this.size.width / 2f, this.size.minDimension * 0.18f),
                )
            }

            drawCircle(color = palette.skin, radius = radius, center = head)

            // Hair cap: upper arc of the face circle.
            drawArc(
                color = palette.hair,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = true,
                topLeft = Offset(head.x - radius, head.y - radius * 1.02f),
                size = Size(radius * 2f, radius * 1.55f),
            )

            // Styles 1 and 5 add a stroked curl around the face.
            if (palette.style == 1 || palette.style == 5) {
                // Compose angles run clockwise from the right, so 150° to 390° goes from lower
                // left over the top to lower right, leaving the chin between 30° and 150° open.
                drawArc(
                    color = palette.hair,
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = Offset(head.x - radius, head.y - radius),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = stroke * 1.2f, cap = StrokeCap.Round),
                )
            }

            // Eyes: two small filled circles flanking the face center.
            val eyeY = head.y - this.size.minDimension * 0.02f
            // The smile reuses eyeX: its box starts at the left eye's x and is 0.84 × radius wide,
            // twice eyeX, so it spans eye to eye.
            val eyeX = radius * 0.42f
            val eyeRadius = this.size.minDimension * 0.028f
            // Eye color is fixed and does not come from the palette.
            val eyeColor = Color(0xFF2E2E2E)
            drawCircle(
                color = eyeColor,
                radius = eyeRadius,
                center = Offset(head.x - eyeX, eyeY),
            )
            drawCircle(
                color = eyeColor,
                radius = eyeRadius,
                center = Offset(head.x + eyeX, eyeY),
            )

            // Only "nora" and "sacha" set this flag; the lenses are drawn after the eyes so their
            // outlines sit over them.
            if (palette.glasses) {
                // At 100px each lens has radius 9.6 around eyes 25.2px apart, so the bridge below
                // runs from x 47.0 to 53.0.
                val lensR = radius * 0.32f
                val glassesColor = Color(0xFF455A64)
                val strokeW = stroke * 0.8f
                drawCircle(
                    color = glassesColor,
                    radius = lensR,
                    center = Offset(head.x - eyeX, eyeY),
                    style = Stroke(width = strokeW),
                )
                drawCircle(
                    color = glassesColor,
                    radius = lensR,
                    center = Offset(head.x + eyeX, eyeY),
                    style = Stroke(width = strokeW),
                )
                drawLine(
                    color = glassesColor,
                    start = Offset(head.x - eyeX + lensR, eyeY),
                    end = Offset(head.x + eyeX - lensR, eyeY),
                    strokeWidth = strokeW,
                )
            }

            // Smile: rounded-end stroked arc below the eyes.
            drawArc(
                color = Color(0xFF8D4E3C),
                startAngle = 20f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(head.x - eyeX, head.y + radius * 0.18f),
                size = Size(radius * 0.84f, radius * 0.52f),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

/** Keyed by [Personality.id]. */
private fun paletteFor(id: String): AvatarPalette = when (id) {
    "milo" -> AvatarPalette(Color(0xFFE3F2FD), Color(0xFFF1C9A5), Color(0xFF5D4037), 0, false)
    "nora" -> AvatarPalette(Color(0xFFEDE7F6), Color(0xFFE8B98F), Color(0xFF3E2723), 1, true)
    "alma" -> AvatarPalette(Color(0xFFE8F5E9), Color(0xFFF3CFAD), Color(0xFF8D6E63), 2, false)
    "leo" -> AvatarPalette(Color(0xFFFFF8E1), Color(0xFFE9B98C), Color(0xFF6D4C41), 4, false)
    "alex" -> AvatarPalette(Color(0xFFE0F2F1), Color(0xFFD9A578), Color(0xFF212121), 6, false)
    "iris" -> AvatarPalette(Color(0xFFFCE4EC), Color(0xFFF0C4A0), Color(0xFF4E342E), 3, false)
    "rosa" -> AvatarPalette(Color(0xFFFCE4EC), Color(0xFFF2C9A5), Color(0xFFECEFF1), 1, false)
    "sacha" -> AvatarPalette(Color(0xFFECEFF1), Color(0xFFE0AE82), Color(0xFF37474F), 5, true)
    "camille" -> AvatarPalette(Color(0xFFF3E5F5), Color(0xFFF2C8A2), Color(0xFF795548), 7, false)
    else -> AvatarPalette(Color(0xFFE3F2FD), Color(0xFFF1C9A5), Color(0xFF5D4037), 0, false)
}
