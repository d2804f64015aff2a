/*
 * Saves a nearby-places query and its places on the runtime together.
 */
package com.dortanex.android

import com.dortanex.core.NearbyPlace

suspend fun DortanexRuntime.applyNearbyResults(query: String, places: List<NearbyPlace>) {
    nearbyQuery = query
    nearbyPlaces = places
}
