package com.dortanex.core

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
        // Only spaces become '+'; every other character of the name passes through unchanged.
        val nomEncode = nom.replace(" ", "+")
        return "geo:$latitude,$longitude?q=$latitude,$longitude($nomEncode)"
    }
}
