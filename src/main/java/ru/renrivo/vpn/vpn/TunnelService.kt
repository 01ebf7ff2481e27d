/*
 * Runs a foreground service that shows an ongoing, low-priority notification with the server label
 * and a disconnect button while the VPN is connected. Callers use start, which reaches
 * onStartCommand, and that call promotes the service to the foreground with the built
 * notification; stop ends the service. The disconnect button sends ACTION_DISCONNECT back to this
 * same service, which runs the VpnManager disconnect on a background coroutine, removes the
 * notification and stops itself. buildNotification calls ensureChannel first, so the channel
 * exists before the notification is posted.
 */
package ru.renrivo.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.renrivo.vpn.R
import ru.renrivo.vpn.ui.MainActivity

/**
 * Foreground-сервис на время активного соединения: держит уведомление
 * с кнопкой отключения.
 */
class TunnelService : Service() {

    companion object {
        const val CHANNEL = "vpn_status"
        const val NOTIF_ID = 1001
        const val EXTRA_SERVER = "server"
        const val ACTION_DISCONNECT = "ru.renrivo.vpn.DISCONNECT"

        /**
         * startForegroundService obliges the service to call startForeground soon after it starts;
         * the non-disconnect branch of onStartCommand does that.
         */
        fun start(context: Context, serverLabel: String) {
            val intent = Intent(context, TunnelService::class.java)
                .putExtra(EXTRA_SERVER, serverLabel)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TunnelService::class.java))
        }
    }

    /**
     * Returning null means no client can bind; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Остановка VPN из самой шторки, без открытия MainActivity. Ошибки отключения
        // игнорируются; stopForeground снимает foreground-статус и уведомление.
        if (intent?.action == ACTION_DISCONNECT) {
            // The scope is created for this one call and is not stored, so stopSelf below does not
            // cancel the launched disconnect.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                runCatching { VpnManager.get(applicationContext).disconnect() }
            }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // При перезапуске системой (START_STICKY) intent может быть пустым —
        // фоллбек в активное имя из VpnManager вместо фиксированной подписи.
        val server = intent?.getStringExtra(EXTRA_SERVER)
            ?: VpnManager.get(applicationContext).serverName
        ServiceCompat.startForeground(
            this,
            NOTIF_ID,
            buildNotification(server),
            // Тип specialUse — только на API 34+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
        )
        return START_STICKY
    }

    /**
     * The notification is ongoing, so the user cannot swipe it away while the service runs; only
     * the action or stop removes it.
     */
    fun buildNotification(server: String): Notification {
        ensureChannel()

        val content = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 differs from the content intent's 0, so the two PendingIntents stay
        // separate; FLAG_IMMUTABLE stops the sender from filling in the intent.
        val disconnect = PendingIntent.getService(
            this, 1,
            Intent(this, TunnelService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Соединение защищено")
            .setContentText("Подключено · $server")
            .setOngoing(true)
            .setShowWhen(false)
            .setColor(0xFF52E08B.toInt())
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(content)
            .addAction(0, "Отключить", disconnect)
            .build()
    }

    fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists only updates its name and description,
        // so this call is repeated on every build without side effects.
        val ch = NotificationChannel(
            CHANNEL,
            "Состояние соединения",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Постоянное уведомление, пока VPN активен"
            setShowBadge(false)
        }
        nm?.createNotificationChannel(ch)
    }
}
