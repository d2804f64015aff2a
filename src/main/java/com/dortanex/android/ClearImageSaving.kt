/*
 * Ends the image-saving state by resetting the runtime flag.
 */
package com.dortanex.android

internal fun DortanexRuntime.clearImageSaving() {
    imageSaving = false
}
