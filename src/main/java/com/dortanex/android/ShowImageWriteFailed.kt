/*
 * Sets the status message for when storage returns no saved name.
 */
package com.dortanex.android

internal fun DortanexRuntime.showImageWriteFailed() {
    imageSaveMessage = "Écriture impossible"
}
