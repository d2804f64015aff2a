/*
 * If the runtime flags calendar permission as needed, runs the request callback, then marks the
 * request consumed.
 */
package com.dortanex.android

internal class CalendarPermissionAction(
    private val runtime: DortanexRuntime,
    private val onRequestCalendar: () -> Unit,
) {
    suspend operator fun invoke() {
        if (runtime.calendarPermissionNeeded) {
            onRequestCalendar()
            runtime.consumeCalendarPermissionRequest()
        }
    }
}
