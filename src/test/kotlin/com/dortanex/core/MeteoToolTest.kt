/*
 * Runs MeteoTool against a Ktor MockEngine: the geocoding host returns two places named Lyon, one
 * in the United States and one in France, and any other host returns a 72-hour forecast starting
 * at midnight today in UTC. The test checks that the French place is picked, that its coordinates
 * and the requested number of days go to the forecast request, and how hours are grouped into
 * periods of each day.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class MeteoToolTest {

    @Test
    fun forecastForTheFrenchHomonymGroupedByPeriodOfTheDay() = runBlocking {
        val forecastQueries = mutableListOf<String>()
        // 72 hours in UTC (utc_offset_seconds = 0) from midnight today: tomorrow 06:00-10:00 is
        // rainy and windy, every other hour dry and calm.
        val today = LocalDate.now(ZoneOffset.UTC)
        // Hour index h maps to the date today plus h/24 and the time h%24; for example h=30 is
        // tomorrow at 06:00.
        val hours = (0 until 72).map { h -> "${today.plusDays(h / 24L)}T%02d:00".format(h % 24) }
        // Indices 30 to 34 cover tomorrow from 06:00 to 10:00, five hours.
        val tomorrowMorning = 30..34
        val forecast = """{"utc_offset_seconds":0,"hourly":{
            "time":[${hours.joinToString { "\"$it\"" }}],
            "temperature_2m":[${(0 until 72).joinToString { if (it in tomorrowMorning) "10.2" else "20.0" }}],
            "weather_code":[${(0 until 72).joinToString { if (it in tomorrowMorning) "61" else "0" }}],
            "precipitation":[${(0 until 72).joinToString { if (it in tomorrowMorning) "0.5" else "0.0" }}],
            "wind_speed_10m":[${(0 until 72).joinToString { if (it == 32) "41.6" else "5" }}]}}"""
        val engine = MockEngine { request ->
            val json = headersOf("Content-Type", "application/json")
            when (request.url.host) {
                "geocoding-api.open-meteo.com" -> {
                    assertEquals("Lyon", request.url.parameters["name"])
                    respond(
                        """{"results":[
                            {"name":"Lyon","admin1":"Georgia","country":"États-Unis","latitude":32.2,"longitude":-82.3},
                            {"name":"Lyon","admin1":"Auvergne-Rhône-Alpes","country":"France","latitude":45.75,"longitude":4.85}]}""",
                        HttpStatusCode.OK, json,
                    )
                }
                else -> {
                    forecastQueries += "${request.url.parameters["latitude"]},${request.url.parameters["longitude"]},${request.url.parameters["forecast_days"]}"
                    respond(forecast, HttpStatusCode.OK, json)
                }
            }
        }
        // defaultCity is not used here, because the request names a city.
        val tool = MeteoTool(HttpClient(engine), defaultCity = { "Paris" })

        val answer = tool.execute("""{"ville":"Lyon","jours":3}""")

        // A single forecast request with the French coordinates and 3 days shows that the French
        // result is chosen over the first one listed.
        assertEquals(listOf("45.75,4.85,3"), forecastQueries)
        assertTrue(answer, answer.startsWith("Prévisions météo pour Lyon, Auvergne-Rhône-Alpes (France)"))
        // Tomorrow's periods are counted from midnight, whatever the time of day now.
        assertTrue(answer, answer.contains("demain matin (06:00) : 10°C, pluie, pluie 2.5 mm, vent 42 km/h."))
        // Tomorrow from 12:00 onward is back to the dry, calm hours.
        assertTrue(answer, answer.contains("demain après-midi (12:00) : 20°C, ciel dégagé."))
        // Each day asked for after tomorrow has its periods too.
        assertTrue(answer, answer.contains("dans 2 jours, soir (19:00) : 20°C, ciel dégagé."))
    }
}
