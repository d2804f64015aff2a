package com.dortanex.core.notes

/**
 * Context budget allocated to the passages, according to the model:
 * the local model gets a single small passage, the remote one more.
 */
data class RetrievalBudget(
    val maxExtracts: Int,
    val maxCharsPerExtract: Int,
) {
    companion object {
        /** Local model: one small passage. */
        val LOCAL = RetrievalBudget(maxExtracts = 1, maxCharsPerExtract = 350)

        /** Remote model: more and longer passages. */
        val REMOTE = RetrievalBudget(maxExtracts = 4, maxCharsPerExtract = 900)
    }
}
