/*
 * Keeps the process alive in the foreground, with a CPU wake lock and a high-performance Wi-Fi
 * lock, while a voice room is active. Callers use the companion. start records the room in a
 * shared static field and sends a start intent, and onStartCommand turns that intent into a
 * foreground notification plus the locks. stop clears the field and stops the service, and
 * onDestroy releases the locks. The notification's disconnect button sends ACTION_LEAVE back to
 * onStartCommand, which hands it to leaveRequest. microphoneGranted replays start so the
 * foreground type is chosen again.
 */
package ru.evnoria.app

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service для голоса: держит процесс, CPU wake-lock и WifiLock,
 * пока пользователь сидит в голосовой комнате.
 *
 * Запускаем его с заходом в комнату и стопаем на выходе.
 */
class VoiceService : Service() {

    /**
     * Stays null until the first start command takes it, so holdLocks acquires it only once
     * however many start commands arrive; released only in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Created non-reference-counted, so the single release in onDestroy frees it however many
     * times acquire ran.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // «Отключиться» в шторке приходит сюда, а не в activity (пользователь мог
        // свернуть приложение). Просим выйти через leaveRequest; если его нечем
        // остановить, гасим сами, чтобы иконка не повисла без дела.
        if (intent?.action == ACTION_LEAVE) {
            // A missing handler and a handler returning false both lead to stopSelf; only stop
            // clears the companion room field, so this path leaves inCall as it was.
            if (leaveRequest?.invoke() != true) stopSelf()
            return START_NOT_STICKY
        }
        // A missing extra gives an empty room, which the notification replaces with the app name
        // as its title.
        val room = intent?.getStringExtra(EXTRA_ROOM).orEmpty()
        // Each repeated start command, such as one from microphoneGranted, rebuilds the
        // notification and picks the foreground type again before the locks are checked.
        goForeground(room)
        holdLocks()
        // Не возобновлять сам по себе.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The null checks cover a service destroyed before holdLocks ever ran.
        wakeLock?.release()
        wifiLock?.release()
        super.onDestroy()
    }

    /**
     * Поднимает сервис в foreground с типами из [foregroundTypes]. Если система
     * отвергла эти типы, повторяем с одним "mediaPlayback".
     */
    private fun goForeground(room: String) {
        // The same notification object serves both attempts, so the fallback posts identical
        // content under NOTIFICATION_ID.
        val notification = notification(room)
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundTypes())
        } catch (e: SecurityException) {
            // Набор типов не разрешён — не теряем фоновый слой совсем.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } catch (e: IllegalStateException) {
            // Сейчас поднять foreground не дают — остаёмся как есть.
        }
    }

    /**
     * На API 30+ тип "microphone" берём только при выданном RECORD_AUDIO,
     * иначе только "mediaPlayback".
     */
    private fun foregroundTypes(): Int {
        // Below API 30 the permission is not checked at all and the result is media playback
        // alone.
        val micAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val base = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        // Example: API 33 with RECORD_AUDIO granted gives MEDIA_PLAYBACK or MICROPHONE; API 29, or
        // a denied permission, gives MEDIA_PLAYBACK only.
        return if (micAllowed) base or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else base
    }

    /** Один раз берёт CPU wake-lock и Wi-Fi lock; отпускаются они в [onDestroy]. */
    private fun holdLocks() {
        if (wakeLock == null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; acquire has no timeout,
            // so the lock lasts until onDestroy.
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvnoRia:voice")
                .apply { acquire() }
        }
        if (wifiLock == null) {
            wifiLock = applicationContext.getSystemService(WifiManager::class.java)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EvnoRia:voice")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun notification(room: String): Notification {
        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.voice_channel_name))
                .build(),
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Targets this service rather than an activity, so the disconnect action reaches
        // onStartCommand even when no activity is open.
        val leave = PendingIntent.getService(
            this,
            0,
            Intent(this, VoiceService::class.java).setAction(ACTION_LEAVE),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // setOngoing stops the user from swiping the notification away during the call, and
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without delay.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_voice)
            .setContentTitle(room.ifEmpty { getString(R.string.app_name) })
            .setContentText(getString(R.string.voice_connected))
            .setContentIntent(open)
            // Кнопка «Отключиться» прямо в шторке, без захода в приложение.
            .addAction(0, getString(R.string.voice_disconnect), leave)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "voice"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_ROOM = "room"
        private const val ACTION_LEAVE = "ru.evnoria.app.LEAVE_VOICE"

        // Комната, в которой сейчас находимся; null — вне звонка.
        private var room: String? = null

        /** Находимся ли сейчас в голосовой комнате. */
        val inCall: Boolean get() = room != null

        /**
         * Обработчик «Отключиться» из шторки. Возвращает true, если выход взят
         * на себя; иначе сервис гасит себя сам.
         */
        var leaveRequest: (() -> Boolean)? = null

        fun start(context: Context, room: String) {
            // The room is recorded before the intent is sent, so inCall turns true even if the
            // start below is refused.
            this.room = room
            val intent = Intent(context, VoiceService::class.java).putExtra(EXTRA_ROOM, room)
            // На 31+ startForegroundService бросает ForegroundServiceStartNotAllowedException
            // (это IllegalStateException), когда приложение не на переднем плане.
            // Без перехвата она убивает процесс на заходе в комнату из фона, поэтому глотаем.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: IllegalStateException) {
                return
            }
        }

        /**
         * Clearing room first makes inCall false and turns later microphoneGranted calls into
         * no-ops.
         */
        fun stop(context: Context) {
            room = null
            context.stopService(Intent(context, VoiceService::class.java))
        }

        /**
         * Микрофон только что дали, а сервис поднялся ещё фоновиком. Повторный start
         * того же сервиса даёт ему заново выбрать тип с учётом свежего разрешения.
         */
        fun microphoneGranted(context: Context) {
            // Outside a call there is nothing to upgrade, so it returns without starting the
            // service.
            val current = room ?: return
            start(context, current)
        }
    }
}
