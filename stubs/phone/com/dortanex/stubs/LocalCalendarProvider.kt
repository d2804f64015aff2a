// Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar):
// one visible, writable local calendar over an SQLite table of calendars and one of events, kept
// for the run. It answers queries of the calendars and of the events (with the caller's
// projection, selection and order), of the instances between two times (each event once, joined to
// its calendar's name: no repeating events), and inserts of events into an existing calendar.
package com.dortanex.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import org.robolectric.Robolectric

class LocalCalendarProvider : ContentProvider() {
    companion object {
        /** The one calendar's name. */
        const val CALENDAR_NAME = "Personnel"

        /** Registers the provider under the platform's calendar authority. */
        fun install() {
            val info = ProviderInfo().apply { authority = CalendarContract.AUTHORITY; exported = true }
            Robolectric.buildContentProvider(LocalCalendarProvider::class.java).create(info)
        }

        /** Instances: each event from its start to its end, with its calendar's name. */
        private val INSTANCES = "(SELECT Events._id AS ${Instances._ID}, Events._id AS ${Instances.EVENT_ID}, " +
            "${Events.CALENDAR_ID}, ${Events.TITLE}, ${Events.DESCRIPTION}, ${Events.EVENT_LOCATION}, " +
            "${Events.DTSTART} AS ${Instances.BEGIN}, ${Events.DTEND} AS ${Instances.END}, ${Events.ALL_DAY}, " +
            "${Events.EVENT_TIMEZONE}, ${Calendars.CALENDAR_DISPLAY_NAME} " +
            "FROM Events JOIN Calendars ON Events.${Events.CALENDAR_ID} = Calendars._id)"
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.OWNER_ACCOUNT} TEXT, " +
                "${Calendars.VISIBLE} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.CALENDAR_TIME_ZONE} TEXT)",
        )
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER NOT NULL, ${Events.TITLE} TEXT, " +
                "${Events.DESCRIPTION} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.DTSTART} INTEGER NOT NULL, " +
                "${Events.DTEND} INTEGER, ${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.EVENT_TIMEZONE} TEXT NOT NULL)",
        )
        db.insert("Calendars", null, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME)
            put(Calendars.ACCOUNT_NAME, "local")
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.OWNER_ACCOUNT, "local")
            put(Calendars.VISIBLE, 1)
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.CALENDAR_TIME_ZONE, java.util.TimeZone.getDefault().id)
        })
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        when (uri.pathSegments.firstOrNull()) {
            "calendars" -> db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder)
            "events" -> db.query("Events", projection, selection, selectionArgs, null, null, sortOrder)
            "instances" -> {
                // instances/when/BEGIN/END: the instances that overlap that time
                val (begin, end) = uri.pathSegments.drop(2).take(2).also { require(it.size == 2) { "No time range: $uri" } }
                val where = "${Instances.BEGIN} < ? AND ${Instances.END} > ?" + (selection?.let { " AND ($it)" } ?: "")
                db.query(INSTANCES, projection, where, arrayOf(end, begin) + selectionArgs.orEmpty(), null, null, sortOrder)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        require(uri.pathSegments.firstOrNull() == "events") { "Unknown URI $uri" }
        val calendar = values?.getAsLong(Events.CALENDAR_ID) ?: throw IllegalArgumentException("${Events.CALENDAR_ID} is required")
        db.query("Calendars", arrayOf("_id"), "_id = ?", arrayOf(calendar.toString()), null, null, null).use {
            require(it.count == 1) { "No calendar $calendar" }
        }
        return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("Events", null, values))
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
