package com.dortanex.core.notes

/** The outcome of a self-test: report lines and overall status. */
class SelfTestResult internal constructor(val lines: List<String>, val ok: Boolean) {
    override fun toString(): String = lines.joinToString("\n")
}
