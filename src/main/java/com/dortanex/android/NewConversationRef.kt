/*
 * Exposes the runtime's newConversation as a callback object that takes no arguments.
 */
package com.dortanex.android

internal class NewConversationRef(private val receiver: DortanexRuntime) : Function0<Unit> { override fun invoke() { receiver.newConversation() } }
