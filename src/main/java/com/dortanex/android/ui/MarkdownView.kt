/*
 * Renders a markdown string as a vertically scrolling column of Compose elements. parseBlocks
 * walks the input line by line and produces a flat list of blocks, which MarkdownText maps one to
 * one onto private composables. Heading, paragraph, bullet, quote and table-cell text goes through
 * inlineStyle, which collects styled spans keyed by start offset and then emits them left to right
 * without overlap. Code blocks skip inline styling and are shown as monospace text. Text is
 * wrapped in SelectionContainer so users can select it.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
    // parseBlocks is called directly in the composable body without remember, so the whole string
    // is parsed again on every recomposition of MarkdownText.
    val blocks = parseBlocks(markdown)
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        blocks.forEach { block ->
            when (block) {
                is MdBlock.Heading -> MdHeading(block)
                is MdBlock.Paragraph -> MdParagraph(block.text)
                is MdBlock.Bullet -> MdBullet(block.text)
                is MdBlock.Code -> MdCode(block.text)
                is MdBlock.Quote -> MdQuote(block.text)
                is MdBlock.TableRow -> MdTableRow(block)
                MdBlock.Rule -> MdRule()
                // Blank lines emit no element; vertical spacing comes only from the padding of
                // neighbouring blocks.
                MdBlock.Blank -> Unit
            }
        }
    }
}

/**
 * Checks run in a fixed order per line (fence, code body, blank, rule, table, heading, bullet,
 * ordered item, quote) and the first that matches wins, so a line is never split across two
 * blocks. Anything unmatched becomes a Paragraph. Ordered items are stored as Bullet too, so they
 * render identically.
 */
private fun parseBlocks(markdown: String): List<MdBlock> {
    // Only the first match is removed.
    val cleaned = Regex("").find(markdown)?.let { markdown.replaceRange(it.range, "") } ?: markdown
    val lines = cleaned.split("\n")
    val blocks = mutableListOf<MdBlock>()
    var inCode = false
    val codeBuffer = mutableListOf<String>()
    for (raw in lines) {
        // Tests use the right-trimmed line, but code lines are buffered from raw so their trailing
        // whitespace is kept.
        val line = raw.trimEnd()
        // Fence lines only toggle inCode and are never emitted; a closing fence flushes the buffer
        // as one Code block.
        if (line.trim().startsWith("```")) {
            if (inCode) {
                blocks += MdBlock.Code(codeBuffer.joinToString("\n"))
                codeBuffer.clear()
            }
            inCode = !inCode
            continue
        }
        if (inCode) { codeBuffer += raw; continue }
        if (line.isBlank()) { blocks += MdBlock.Blank; continue }
        if (line.matches(Regex(""))) { blocks += MdBlock.Rule; continue }
        if (line.trim().startsWith("|") && line.trim().endsWith("|")) {
            val cells = line.trim().trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() }
            // A row whose cells all match is not emitted itself; it rewrites the preceding
            // TableRow as a header copy, and is dropped silently if no TableRow precedes it.
            if (cells.all { it.matches(Regex("")) }) {
                // Mark the previous row as header.
                if (blocks.isNotEmpty() && blocks.last() is MdBlock.TableRow) {
                    val last = blocks.removeAt(blocks.lastIndex) as MdBlock.TableRow
                    blocks += MdBlock.TableRow(last.cells, true)
                }
                continue
            }
            blocks += MdBlock.TableRow(cells, false); continue
        }
        val heading = Regex("").find(line)
        if (heading != null) {
            // Group 1's length becomes the heading level and group 2 is the displayed text.
            blocks += MdBlock.Heading(heading.groupValues[1].length, heading.groupValues[2]); continue
        }
        val bullet = Regex("").find(line)
        if (bullet != null) { blocks += MdBlock.Bullet(bullet.groupValues[1]); continue }
        val ordered = Regex("").find(line)
        if (ordered != null) { blocks += MdBlock.Bullet(ordered.groupValues[1]); continue }
        val quote = Regex("").find(line)
        if (quote != null) { blocks += MdBlock.Quote(quote.groupValues[1]); continue }
        blocks += MdBlock.Paragraph(line)
    }
    // An unclosed fence at end of input still flushes its buffered lines, so trailing code is not
    // lost.
    if (inCode) blocks += MdBlock.Code(codeBuffer.joinToString("\n"))
    return blocks
}

/** Builds an annotated string with inline styles applied to the matched spans. */
private fun inlineStyle(text: String) = buildAnnotatedString {
    // A sorted map makes iteration run by ascending start offset, which the non-overlapping pass
    // below relies on.
    val matches = sortedMapOf<Int, Triple<Int, Int, Int>>()
    // start -> (end, kind, extra); later patterns win on the same start.
    Regex("").findAll(text).forEach {
        matches[it.range.first] = Triple(it.range.last + 1, 4, 0)
    }
    Regex("").findAll(text).forEach {
        matches[it.range.first] = Triple(it.range.last + 1, 1, 0)
    }
    Regex("").findAll(text).forEach {
        matches[it.range.first] = Triple(it.range.last + 1, 2, 0)
    }
    Regex("").findAll(text).forEach {
        matches[it.range.first] = Triple(it.range.last + 1, 5, 0)
    }
    Regex("").findAll(text).forEach {
        matches[it.range.first] = Triple(it.range.last + 1, 3, 0)
    }
    // Non-overlapping pass: spans starting inside an earlier span are skipped.
    var pos = 0
    // Example: with text of length 10 and spans at 2 (end 5) and 4 (end 8), chars 0..2 are
    // appended plain, the span at 2 is styled, pos becomes 5, the span at 4 is skipped since 4 <
    // 5, and chars 5..10 are appended plain.
    for ((start, span) in matches) {
        if (start < pos) continue
        if (start > pos) append(text.substring(pos, start))
        val (end, kind, _) = span
        val chunk = text.substring(start, end)
        when (kind) {
            1 -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                // removePrefix and removeSuffix strip the markers only when present, so an
                // unbalanced chunk keeps its stray marker.
                append(chunk.removePrefix("**").removeSuffix("**"))
            }
            2 -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
                append(chunk.removePrefix("`").removeSuffix("`"))
            }
            3 -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                append(chunk.removePrefix("*").removeSuffix("*"))
            }
            4 -> {
                // Only capture group 1 is shown; if the inner pattern fails on the chunk, an empty
                // label is used and the span's text disappears.
                val label = Regex("").find(chunk)?.groupValues?.get(1) ?: ""
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    append("" + label)
                }
            }
            5 -> {
                val label = Regex("").find(chunk)?.groupValues?.get(1) ?: ""
                // The link color is a fixed literal, not taken from the theme, so it does not
                // change with light or dark schemes.
                withStyle(SpanStyle(color = Color(0xFF1A0DAB))) {
                    append(label)
                }
            }
        }
        pos = end
    }
    if (pos < text.length) append(text.substring(pos))
}

@Composable
private fun MdHeading(h: MdBlock.Heading) = SelectionContainer {
    // Levels are clamped to 1..6, and levels 5 and 6 share titleMedium; the top padding uses the
    // unclamped level, so levels 1 and 2 get 14 dp and all others 10 dp.
    val style = when (h.level.coerceIn(1, 6)) {
        1 -> MaterialTheme.typography.headlineLarge
        2 -> MaterialTheme.typography.headlineMedium
        3 -> MaterialTheme.typography.headlineSmall
        4 -> MaterialTheme.typography.titleLarge
        else -> MaterialTheme.typography.titleMedium
    }
    Text(
        inlineStyle(h.text),
        style = style,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = if (h.level <= 2) 14.dp else 10.dp, bottom = 4.dp),
    )
}

@Composable
private fun MdParagraph(text: String) = SelectionContainer {
    Text(
        inlineStyle(text),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(vertical = 3.dp),
    )
}

@Composable
private fun MdBullet(text: String) = SelectionContainer {
    Text(
        AnnotatedString("") + inlineStyle(text),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(start = 8.dp, top = 1.dp, bottom = 1.dp),
    )
}

@Composable
private fun MdQuote(text: String) = SelectionContainer {
    Text(
        inlineStyle(text),
        style = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
        ),
        modifier = Modifier.padding(start = 14.dp, top = 2.dp, bottom = 2.dp),
    )
}

@Composable
private fun MdTableRow(row: MdBlock.TableRow) {
    // Header rows get 4 dp of extra vertical padding; body rows get none.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (row.header) 4.dp else 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for (cell in row.cells) {
            // weight(1f) splits the row width equally among its cells, so columns line up across
            // rows only when those rows have the same cell count.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SelectionContainer {
                Text(
                    inlineStyle(cell),
                    style = if (row.header) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                    fontWeight = if (row.header) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth(),
                )
                }
                // Each cell draws its own divider beneath its text, 2 dp for header rows and 1 dp
                // otherwise, forming a line under the whole row.
                androidx.compose.material3.HorizontalDivider(
                    modifier = Modifier.padding(top = 2.dp),
                    thickness = if (row.header) 2.dp else 1.dp,
                )
            }
        }
    }
}

@Composable
private fun MdRule() {
    // Rules span the full width with 10 dp above and below, set apart from the table-row dividers
    // by the outlineVariant color.
    androidx.compose.material3.HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        thickness = 2.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
private fun MdCode(text: String) = SelectionContainer {
    // Code text is not passed through inlineStyle, so inline markers inside code blocks are shown
    // literally.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
