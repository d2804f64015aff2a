package com.dortanex.core

import java.net.URLEncoder

data class NearbyPlace(
    val nom: String,
    val adresse: String,
    val distanceKm: Double,
    val latitude: Double,
    val longitude: Double
) {
    // Génère une URI geo: avec le nom du lieu comme libellé
    // Format : geo:lat,lng?q=lat,lng(nom)
    fun getGeoUri(): String {
        // The name is form-encoded: spaces become '+', and reserved characters such as # & ( )
        // are escaped.
        val nomEncode = URLEncoder.encode(nom, "UTF-8")
        return "geo:$latitude,$longitude?q=$latitude,$longitude($nomEncode)"
    }
}
