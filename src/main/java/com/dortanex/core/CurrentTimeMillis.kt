/*
 * Supplies wall-clock time in epoch milliseconds wherever a () -> Long clock function is expected.
 */
package com.dortanex.core

object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
