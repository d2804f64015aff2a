/*
 * Shows the failure reason, or a fixed network-error text when the exception has none.
 */
package com.dortanex.android

internal fun DortanexRuntime.showImageSaveError(cause: Exception) {
    imageSaveMessage = "Échec : ${cause.message ?: "erreur réseau"}"
}
