/*
 * If the runtime flags location permission as needed, runs the request callback, then marks the
 * request consumed.
 */
package com.dortanex.android

internal class RequestLocationPermissionAction(
    private val runtime: DortanexRuntime,
    private val onRequestLocation: () -> Unit,
) {
    suspend operator fun invoke() {
        if (runtime.locationPermissionNeeded) {
            onRequestLocation()
            runtime.consumeLocationPermissionRequest()
        }
    }
}
