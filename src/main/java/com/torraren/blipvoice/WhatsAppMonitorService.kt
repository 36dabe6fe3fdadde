package com.torraren.blipvoice

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo

/**
 * While WhatsApp is in the foreground, this silences notifications when the phone is held to the
 * ear. While music plays, it scales media volume. Every change is undone when WhatsApp leaves or
 * the service stops.
 */
class WhatsAppMonitorService : AccessibilityService(), SensorEventListener {

    // Sensor management
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    private var isListenerRegistered = false

    // App and proximity-mute tracking
    private var isWhatsAppActive = false
    private var isMuted = false

    /**
     * True only after setStreamVolume succeeded. restoreMediaScaling acts only while it is set.
     */
    private var isMediaScaled = false

    // Audio manager for volume control
    private var audioManager: AudioManager? = null
    private var audioVolumeManager: AudioVolumeManager? = null

    // Throttle so a scrolling chat doesn't re-run audio reads on every
    // accessibility content-change event.
    private var lastContentEvalMs = 0L

    // Audio playback tracking — fires when ANY app's audio stream starts/stops
    private var isPlaybackCallbackRegistered = false

    // Created lazily so the callback class is only loaded on API 26+
    private val playbackCallback by lazy {
        object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: List<AudioPlaybackConfiguration>) {
                Log.d(TAG, "Playback config changed, count=${configs.size}, whatsAppActive=$isWhatsAppActive")
                evaluateMediaScaling()
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        audioVolumeManager = AudioVolumeManager(this)
        sensorManager = (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.also {
            proximitySensor = it.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        }
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // استرجاع الإشعارات إذا كانت مكتومة من جلسة سابقة
        audioVolumeManager?.restoreNotifications()
        // A saved media volume that is still present at connect was never restored. Put it back
        // and clear it.
        recoverSavedMediaVolume()
        registerPlaybackCallback()
        Log.d(TAG, "Service connected. Proximity sensor: ${proximitySensor != null}")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val evt = event ?: return
        evt.packageName ?: return

        when (evt.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> handleWindowStateChanged(evt)
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Runs only while WhatsApp owns the foreground and throttled
                // so a fast scroll can't hammer isMusicActive().
                if (!isWhatsAppActive) return
                val now = SystemClock.uptimeMillis()
                // With the 250 ms throttle, events at 0, 100 and 300 ms evaluate only at 0 and
                // 300.
                if (now - lastContentEvalMs < CONTENT_EVAL_THROTTLE_MS) return
                lastContentEvalMs = now
                evaluateMediaScaling()
            }
        }
    }

    private fun handleWindowStateChanged(event: AccessibilityEvent) {
        // Prefer the topmost *application* window; fall back to the event's
        // packageName only if the window API gives nothing.
        val appPackage = currentApplicationPackage() ?: event.packageName?.toString() ?: return

        // Both the consumer and the business package count as WhatsApp.
        val nowWhatsApp = appPackage == "com.whatsapp" || appPackage == "com.whatsapp.w4b"

        when {
            // If the service is disabled while WhatsApp is in front, neither branch runs and the
            // active state is kept. The sensor and scaling paths check the setting themselves.
            nowWhatsApp && BlipPrefs.isEnabled(this) -> {
                // Further window changes inside WhatsApp don't register the listener again.
                if (!isWhatsAppActive) {
                    Log.d(TAG, "WhatsApp active")
                    isWhatsAppActive = true
                    registerProximityListener()
                    evaluateMediaScaling()
                }
            }
            !nowWhatsApp && isWhatsAppActive -> {
                Log.d(TAG, "WhatsApp inactive (foreground: $appPackage)")
                isWhatsAppActive = false
                unregisterProximityListener()

                if (isMuted) {
                    audioVolumeManager?.restoreNotifications()
                    isMuted = false
                }
                restoreMediaScaling()
            }
        }
    }

    // اكتشاف التطبيق الحالي الحقيقي من أعلى نافذة تطبيق
    private fun currentApplicationPackage(): String? {
        val wins = windows ?: return null
        // The highest layer is the topmost application window. A missing root yields null, and the
        // caller then falls back to the event's package.
        return wins
            .asSequence()
            .filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .maxByOrNull { it.layer }
            ?.root
            ?.packageName
            ?.toString()
    }

    private fun registerProximityListener() {
        val sm = sensorManager ?: return
        val sensor = proximitySensor ?: return
        if (!isListenerRegistered) {
            // registerListener returns false on failure. The flag stays false, so the next
            // activation retries.
            isListenerRegistered = sm.registerListener(
                this,
                sensor,
                SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    private fun unregisterProximityListener() {
        if (isListenerRegistered) {
            // Removes this listener from every sensor it was registered for.
            sensorManager?.unregisterListener(this)
            isListenerRegistered = false
        }
    }

    private fun registerPlaybackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val am = audioManager ?: return
        if (!isPlaybackCallbackRegistered) {
            am.registerAudioPlaybackCallback(playbackCallback, null)
            isPlaybackCallbackRegistered = true
            Log.d(TAG, "AudioPlaybackCallback registered")
        }
    }

    private fun unregisterPlaybackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (isPlaybackCallbackRegistered) {
            audioManager?.unregisterAudioPlaybackCallback(playbackCallback)
            isPlaybackCallbackRegistered = false
        }
    }

    /**
     * Re-evaluates whether the user's media-volume target should be applied RIGHT NOW,
     * based on WhatsApp being in the foreground, the settings, the proximity mute and
     * whether music is playing. Otherwise any applied scaling is undone.
     */
    private fun evaluateMediaScaling() {
        if (!isWhatsAppActive || !BlipPrefs.isEnabled(this) || !BlipPrefs.isMediaScalingEnabled(this)) {
            restoreMediaScaling()
            return
        }
        // Phone-to-ear already enables DND. Don't fight the proximity logic
        // by also scaling music underneath it.
        if (isMuted) {
            restoreMediaScaling()
            return
        }
        val am = audioManager ?: return
        if (am.isMusicActive()) applyMediaScaling(am) else restoreMediaScaling()
    }

    private fun applyMediaScaling(am: AudioManager) {
        // Re-entry guard: avoids firing setStreamVolume() on every accessibility
        // content-change event while the target is already applied.
        if (isMediaScaled) return

        val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // قراءة 0 = الصوت على وضع الصامت؛ تطبيق نسبة هنا سيجعله 0 ونفقد الحالة الأصلية.
        if (current <= 0) return

        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val pct = BlipPrefs.getMediaVolumePercent(this)
        // Integer division floors the result: max 15 at 50% gives 7, and 0% gives 0.
        val target = (max * pct / 100).coerceIn(0, max)

        // target == current لن يُحدث أي تغيير
        if (target == current) {
            Log.d(TAG, "Media scaling skipped: target == current ($current)")
            return
        }

        // Saved before the volume changes. If the process dies after the change,
        // recoverSavedMediaVolume can still put it back.
        BlipPrefs.setSavedMediaVolume(this, current)
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            isMediaScaled = true
            Log.d(TAG, "Media scaled: $current -> $target (target=$pct% of max=$max)")
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot set media volume", e)
            // لم نتمكن من تطبيق target → احذف الحالة المحفوظة
            BlipPrefs.clearSavedMediaVolume(this)
        }
    }

    private fun restoreMediaScaling() {
        // Only a volume this service set is put back. The flag is cleared even when nothing was
        // saved or the set fails, so a restore is never retried.
        if (!isMediaScaled) return
        val am = audioManager ?: return
        val saved = BlipPrefs.getSavedMediaVolume(this)
        if (saved >= 0) {
            try {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0)
                Log.d(TAG, "Media restored to $saved")
            } catch (e: SecurityException) {
                Log.w(TAG, "Cannot restore media volume", e)
            }
            BlipPrefs.clearSavedMediaVolume(this)
        }
        isMediaScaled = false
    }

    private fun recoverSavedMediaVolume() {
        val saved = BlipPrefs.getSavedMediaVolume(this)
        if (saved < 0) return
        val am = audioManager ?: return
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0)
            Log.d(TAG, "Recovered orphan media volume to $saved")
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot recover media volume", e)
        }
        BlipPrefs.clearSavedMediaVolume(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val ev = event ?: return
        if (ev.sensor.type != Sensor.TYPE_PROXIMITY) return
        if (!isWhatsAppActive) return // فقط عندما يكون الواتساب مفتوحاً

        // إذا كان التطبيق معطلاً، أعد الإشعارات لو كانت مكتومة
        if (!BlipPrefs.isEnabled(this)) {
            if (isMuted) {
                audioVolumeManager?.restoreNotifications()
                isMuted = false
            }
            return
        }

        val distance = ev.values[0]
        val maxRange = proximitySensor?.maximumRange ?: 5f
        // Near means below both the sensor's maximum range and 5. Example: a sensor with range 8
        // reading 6 counts as far, and reading 0 counts as near.
        val isNear = distance < maxRange && distance < 5f

        when {
            isNear && !isMuted -> {
                Log.d(TAG, "Phone to ear, muting")
                // evaluateMediaScaling skips while muted, so media has to be restored here before
                // DND goes on.
                restoreMediaScaling()
                audioVolumeManager?.muteNotifications()
                isMuted = true
            }
            !isNear && isMuted -> {
                Log.d(TAG, "Phone away, restoring")
                audioVolumeManager?.restoreNotifications()
                isMuted = false
                // Scaling was undone at mute, so it may apply again now.
                evaluateMediaScaling()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not used - required for SensorEventListener interface
    }

    /**
     * Undoes every change but keeps the playback callback registered. Later callbacks only
     * restore, because isWhatsAppActive is now false.
     */
    override fun onInterrupt() {
        cleanup()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        cleanup()
        unregisterPlaybackCallback()
        return super.onUnbind(intent)
    }

    /**
     * Notifications are restored before media, the same order used when WhatsApp leaves the
     * foreground.
     */
    private fun cleanup() {
        isWhatsAppActive = false
        unregisterProximityListener()
        if (isMuted) {
            audioVolumeManager?.restoreNotifications()
            isMuted = false
        }
        restoreMediaScaling()
    }

    companion object {
        private const val TAG = "WhatsAppMonitorService"
        private const val CONTENT_EVAL_THROTTLE_MS = 250L
    }
}
