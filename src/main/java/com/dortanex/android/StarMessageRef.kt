/*
 * Forwards a question and an optional, possibly null answer, in that order, to starMessage.
 */
package com.dortanex.android

internal class StarMessageRef(private val receiver: DortanexRuntime) : Function2<String, String?, Unit> { override fun invoke(question: String, answer: String?) { receiver.starMessage(question, answer) } }
