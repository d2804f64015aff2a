/*
 * Runs a foreground service that keeps a low-importance, ongoing notification up while it is
 * started, and removes that notification when it receives the stop action. The companion's start
 * and stop helpers send intents through the application context. The ready flag passed to start
 * picks the notification title. Calling start again with ready set to true re-posts the
 * notification under the same id with the ready title. The service cannot be bound.
 */
package com.dortanex.android.llm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.dortanex.android.R

/**
 * Foreground service that shows a notification while the local model is
 * kept loaded; [ACTION_STOP] removes the notification and stops the service.
 */
class LocalLlmService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is handled before any notification is built, so stopping never posts one
        // first.
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Creating a channel whose id already exists does not reset it, so repeating this on every
        // start is harmless.
        val channel = NotificationChannel(
            CHANNEL_ID, "IA locale", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Maintient le modèle d'IA locale prêt à répondre"
            setShowBadge(false)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
        // A null intent, as on a sticky restart, or a missing extra gives false, which shows the
        // preparing title.
        val ready = intent?.getBooleanExtra(EXTRA_READY, false) ?: false
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(if (ready) "IA locale prête" else "IA locale en cours de préparation…")
            .setContentText("Le modèle reste chargé entre tes messages.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // On API 34 and above the call names the special-use service type; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the process, it may restart the service with a null intent, which
        // shows the preparing title again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "local_llm"
        private const val NOTIFICATION_ID = 4102
        private const val EXTRA_READY = "ready"
        const val ACTION_STOP = "com.dortanex.android.llm.STOP"

        fun start(context: Context, ready: Boolean = false) {
            val app = context.applicationContext
            val intent = Intent(app, LocalLlmService::class.java)
                .putExtra(EXTRA_READY, ready)
            ContextCompat.startForegroundService(app, intent)
        }

        fun stop(context: Context) {
            val app = context.applicationContext
            // Uses plain startService, since the stop branch never calls startForeground and so
            // does not need the foreground start contract.
            app.startService(
                Intent(app, LocalLlmService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
