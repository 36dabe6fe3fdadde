package com.torraren.blipvoice

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/** The test plays the system: it binds the service, sends its events and sets the shadows. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppMonitorServiceTest {

    private val service = Robolectric.buildService(WhatsAppMonitorService::class.java).create().bind().get()
    private val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audio = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val sensors = service.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)

    @Before
    fun setUp() {
        shadowOf(proximity).setMaximumRange(5f)
        shadowOf(sensors).addSensor(proximity)
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        shadowOf(audio).setStreamMaxVolume(15)
        audio.setStreamVolume(STREAM_MUSIC, 10, 0)
    }

    private fun connect() {
        WhatsAppMonitorService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }
            .invoke(service)
    }

    private fun event(type: Int, pkg: String) =
        service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })

    private fun distance(cm: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(cm)).build()
    )

    private fun musicStarts() {
        shadowOf(audio).setIsMusicActive(true)
        shadowOf(audio).setActivePlaybackConfigurationsFor(
            listOf(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()),
            true,
        )
        ShadowLooper.idleMainLooper()
    }

    private fun scaleTo(percent: Int) {
        BlipPrefs.setMediaScalingEnabled(service, true)
        BlipPrefs.setMediaVolumePercent(service, percent)
    }

    @Test
    fun phoneToTheEarInWhatsAppSilencesAndAwayPutsTheFilterBack() {
        connect()
        event(TYPE_WINDOW_STATE_CHANGED, "com.whatsapp")
        distance(0f)
        assertEquals(INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
        distance(5f)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        // The user's own silence stays after the phone leaves the ear.
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_NONE)
        distance(0f)
        distance(5f)
        assertEquals(INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
    }

    @Test
    fun turnedOffInSettingsItUndoesASilenceAndSilencesNothing() {
        connect()
        event(TYPE_WINDOW_STATE_CHANGED, "com.whatsapp.w4b")
        distance(0f)
        BlipPrefs.setEnabled(service, false)
        distance(0f)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        distance(5f)
        distance(0f)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
    }

    @Test
    fun musicInWhatsAppIsScaledAndPutBackWhenWhatsAppLeaves() {
        scaleTo(50)
        connect()
        event(TYPE_WINDOW_STATE_CHANGED, "com.whatsapp")
        musicStarts()
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC))
        event(TYPE_WINDOW_STATE_CHANGED, "com.android.launcher")
        assertEquals(10, audio.getStreamVolume(STREAM_MUSIC))
    }

    @Test
    fun connectPutsBackWhatAnEarlierProcessLeftAndClearsIt() {
        AudioVolumeManager(service).muteNotifications()
        BlipPrefs.setSavedMediaVolume(service, 10)
        audio.setStreamVolume(STREAM_MUSIC, 3, 0)

        connect()
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        assertEquals(10, audio.getStreamVolume(STREAM_MUSIC))
        assertEquals(-1, BlipPrefs.getSavedMediaVolume(service))
        // Nothing saved is left: the user's own silence stays through a later connect.
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_NONE)
        connect()
        assertEquals(INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
    }

    @Test
    fun contentChangesEvaluateAtMostOnceIn250Ms() {
        scaleTo(50)
        connect()
        event(TYPE_WINDOW_STATE_CHANGED, "com.whatsapp")
        SystemClock.sleep(1000)
        event(TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp")
        shadowOf(audio).setIsMusicActive(true)
        SystemClock.sleep(100)
        event(TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp")
        assertEquals(10, audio.getStreamVolume(STREAM_MUSIC))
        SystemClock.sleep(200)
        event(TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp")
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC))
    }

    @Test
    fun aSilentLevelOrOneAlreadyAtTheTargetIsLeftAlone() {
        scaleTo(50)
        audio.setStreamVolume(STREAM_MUSIC, 0, 0)
        connect()
        event(TYPE_WINDOW_STATE_CHANGED, "com.whatsapp")
        musicStarts()
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC))
        assertEquals(-1, BlipPrefs.getSavedMediaVolume(service))

        audio.setStreamVolume(STREAM_MUSIC, 7, 0)
        musicStarts()
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC))
        assertEquals(-1, BlipPrefs.getSavedMediaVolume(service))
    }
}
