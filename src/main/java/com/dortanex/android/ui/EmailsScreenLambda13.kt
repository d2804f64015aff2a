package com.dortanex.android.ui

import androidx.compose.runtime.Composer

/**
 * Bundles the captured callbacks and two ints so the composable body can run as a (Composer, Int)
 * function; invoke forwards them unchanged, in order.
 */
class EmailsScreenLambda13(
    private val action0: () -> Any?,
    private val action1: (Any?) -> Any?,
    private val action2: (Any?, Any?, Any?, Any?) -> Any?,
    private val action3: (Any?) -> Any?,
    private val action4: (Any?) -> Any?,
    private val action5: (Any?) -> Any?,
    private val action6: (Any?) -> Any?,
    private val action7: (Any?, Any?) -> Any?,
    private val action8: (Any?, Any?) -> Any?,
    private val action9: (Any?, Any?) -> Any?,
    private val action10: () -> Any?,
    private val value11: Int,
    private val value12: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(p1: Composer, p2: Int): Any? {
        return emailsScreenLambda(action0, action1, action2, action3, action4, action5, action6, action7, action8, action9, action10, value11, value12, p1, p2)
    }
}
