/*
 * Completes search_public_events arguments with a location. Other tools, a non-blank city, or both
 * lat and lon pass the arguments through unchanged. Otherwise the current position is added as lat
 * and lon. Without a position, a location-permission flag is set and the call fails.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun DortanexRuntime.searchPublicEventsDefaults(
	name: String,
	args: JsonObject,
): JsonObject {
	if (name != "search_public_events") return args
	// A missing, null or non-primitive city yields an empty string, not an error.
	val city = runCatching { args["city"]?.jsonPrimitive?.contentOrNull }
		.getOrNull()
		.orEmpty()
	val hasLatitude = args.containsKey("lat")
	val hasLongitude = args.containsKey("lon")
	if (city.isNotBlank() || (hasLatitude && hasLongitude)) return args

	val position = currentPosition()
	if (position != null) {
		val (latitude, longitude) = position
		return buildJsonObject {
			for ((key, value) in args) put(key, value)
			put("lat", latitude)
			put("lon", longitude)
		}
	}

	withContext(Dispatchers.Main) { locationPermissionNeeded = true }
	throw CloudFilesException(
		"La position n'est pas disponible. Demande une ville à l'utilisateur, puis rappelle search_public_events.",
	)
}
