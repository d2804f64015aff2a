package com.dortanex.core.notes

/**
 * L'index est indisponible.
 */
public class IndexUnavailableException(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
