/*
 * Turns the runtime's pending calendar request into an ACTION_INSERT calendar intent. If no
 * activity can be started, it shows a toast in the current UI language. It then clears the request
 * in the runtime whether or not the launch worked.
 */
package com.dortanex.android

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.widget.Toast

import com.dortanex.android.ui.L

internal class CalendarIntentAction(
    private val runtime: DortanexRuntime,
    private val mainContext: Context,
) {
    suspend operator fun invoke() {
        // With no pending request the call does nothing, and nothing is consumed.
        val request = runtime.calendarIntentRequest ?: return
        // Begin and end are epoch milliseconds. For example, a start of 1000 s with 30 minutes
        // gives 1,000,000 to 2,800,000.
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.ALL_DAY, false)
            .putExtra(CalendarContract.Events.TITLE, request.titre)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.epochDebut * 1000L)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (request.epochDebut + request.dureeMinutes * 60L) * 1000L)
        request.lieu?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        val launched = runCatching { mainContext.startActivity(intent) }.isSuccess
        if (!launched) {
            Toast.makeText(
                mainContext,
                if (L.language == "en") "No calendar application found" else "Aucune application Agenda trouvée",
                Toast.LENGTH_LONG,
            ).show()
        }
        runtime.consumeCalendarIntentRequest()
    }
}
