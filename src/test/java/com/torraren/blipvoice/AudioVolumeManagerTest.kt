package com.torraren.blipvoice

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioVolumeManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val manager = AudioVolumeManager(context)

    private fun grant(granted: Boolean) = shadowOf(notifications).setNotificationPolicyAccessGranted(granted)

    @Test
    fun withoutPolicyAccessNothingIsSavedOrChanged() {
        grant(true)
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        grant(false)
        manager.muteNotifications()
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)

        // Nothing was saved: the user's own silence is neither saved nor undone.
        grant(true)
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_NONE)
        manager.muteNotifications()
        manager.restoreNotifications()
        assertEquals(INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
    }

    @Test
    fun aRepeatedMuteKeepsTheFirstSavedFilter() {
        grant(true)
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        manager.muteNotifications()
        manager.muteNotifications()
        assertEquals(INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
        manager.restoreNotifications()
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
    }
}
