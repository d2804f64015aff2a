package com.dortanex.core.notes

/**
 * Rapport d'une indexation incrémentale : ce qui a changé depuis la dernière fois.
 */
public data class IndexReport(
  val scanned: Int,
  val added: Int,
  val updated: Int,
  val unchanged: Int,
  val removed: Int,
  val read: Int,
  val failed: Int,
  val millis: Long,
) {
  override fun toString(): String =
    "$scanned ajoutés=$added modifiés=$updated " +
      "inchangés=$unchanged supprimés=$removed " +
      "lus=$read échecs=$failed durée=$millis"
}
