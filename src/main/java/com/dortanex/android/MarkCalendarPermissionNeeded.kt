/*
 * Flags on the runtime that calendar permission must be requested.
 */
package com.dortanex.android

internal fun DortanexRuntime.markCalendarPermissionNeeded() {
	calendarPermissionNeeded = true
}
