/*
 * Models block-level Markdown as a closed set of variants, so a `when` over `MdBlock` can be
 * exhaustive; `Rule` and `Blank` are singletons carrying no data.
 */
package com.dortanex.android.ui

/** One block-level Markdown element. */
internal sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    data class Bullet(val text: String) : MdBlock()
    data class Quote(val text: String) : MdBlock()
    data class Code(val text: String) : MdBlock()
    /**
     * `header` tells a heading row apart from body rows; each cell is a separate string.
     */
    data class TableRow(val cells: List<String>, val header: Boolean) : MdBlock()
    data object Rule : MdBlock()
    data object Blank : MdBlock()
}
