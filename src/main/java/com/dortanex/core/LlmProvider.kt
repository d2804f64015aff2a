package com.dortanex.core

import kotlinx.coroutines.flow.Flow

/**
 * The reply arrives as a flow of text fragments that, joined in order, form the full answer.
 */
interface LlmProvider {
    val type: LlmProviderType

    suspend fun streamResponse(request: LlmRequest): Flow<String>

    /** Interrompt une génération en cours. */
    fun cancelResponse()
}
