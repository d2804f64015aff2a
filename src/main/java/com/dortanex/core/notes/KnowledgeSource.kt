package com.dortanex.core.notes

/**
 * Une source de connaissance : répond à une question par des extraits.
 */
public interface KnowledgeSource {
  public suspend fun retrieve(question: String): List<Extract>
}
