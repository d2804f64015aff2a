package com.dortanex.core

/** A provider's failure, with a message that can be shown to the user. */
class LlmException(message: String) : Exception(message)
