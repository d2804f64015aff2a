/*
 * Runs CalendarTool against a fixed clock and callbacks that record or count the writes it asks
 * for. It checks that French day and time words become an exact start, that a time already past is
 * refused without any write, and how relative day phrases resolve.
 */
package com.dortanex.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarToolTest {

    /** Tuesday 10 March 2026, 09:00. */
    private val now = LocalDateTime.of(2026, 3, 10, 9, 0)

    @Test
    fun addsAnAppointmentGivenInFrenchWordsToTheChosenCalendar() = runBlocking {
        val requests = mutableListOf<CalendarRequest>()
        val tool = CalendarTool(
            now = { now },
            onAddEvent = { requests += it; AgendaOutcome.ADDED },
            onListEvents = { emptyList() },
            onListCalendars = { listOf(CalendarInfo("Travail")) },
            onPermissionNeeded = {},
        )

        // From Tuesday 10 March, après-demain is Thursday 12 March, and vers 14h30 gives 14:30.
        val answer = tool.execute("""{"action":"ajouter","titre":"Dentiste","jour":"après-demain","heure":"vers 14h30","lieu":"Cabinet Martin","agenda":"Travail","duree_minutes":30}""")

        // Compared in epoch seconds in the system zone, so the test holds in any time zone.
        val start = LocalDateTime.of(2026, 3, 12, 14, 30).atZone(ZoneId.systemDefault()).toEpochSecond()
        assertEquals(listOf(CalendarRequest("Dentiste", start, 30, "Cabinet Martin", "Travail")), requests)
        assertTrue(answer, answer.startsWith("Rendez-vous enregistré dans l'agenda : « Dentiste » le "))
        assertTrue(answer, answer.contains(" à Cabinet Martin. Confirme brièvement"))
    }

    @Test
    fun anAppointmentInThePastIsSentBackWithoutWriting() = runBlocking {
        var writes = 0
        val tool = CalendarTool({ now }, { writes++; AgendaOutcome.ADDED }, { emptyList() }, { emptyList() }, {})

        val answer = tool.execute("""{"action":"ajouter","titre":"Pharmacie","jour":"aujourd’hui","heure":"8:15"}""")

        assertEquals(0, writes)
        assertTrue(answer, answer.startsWith("La demande situe le rendez-vous dans le passé (aujourd’hui à 8:15"))
        // From Tuesday 10 March: lundi prochain is Monday 16, 14/03 takes the clock's year, and
        // dans 2 semaines adds 14 days to reach the 24th.
        assertEquals(LocalDate.of(2026, 3, 16), tool.parseJour("lundi prochain"))
        assertEquals(LocalDate.of(2026, 3, 14), tool.parseJour("14/03"))
        assertEquals(LocalDate.of(2026, 3, 24), tool.parseJour("dans 2 semaines"))
    }
}
