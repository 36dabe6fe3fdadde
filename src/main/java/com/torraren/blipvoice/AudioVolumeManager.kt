/*
 * Switches Do Not Disturb to total silence and later puts back the interruption filter that was in
 * effect before. muteNotifications saves the current filter in SharedPreferences before changing
 * it. restoreNotifications reads that value, applies it and then removes it, so the saved key
 * marks a mute that is still pending. The value persists across process restarts, so restore can
 * undo a mute left over from an earlier session. Without notification policy access, both calls
 * return without changing anything.
 */
package com.torraren.blipvoice

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class AudioVolumeManager(context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // SharedPreferences لحفظ حالة DND الأصلية
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun muteNotifications() {
        if (!notificationManager.isNotificationPolicyAccessGranted) {
            Log.w(TAG, "Notification Policy Access not granted")
            return
        }

        try {
            val currentFilter = notificationManager.currentInterruptionFilter

            // حفظ الحالة الحالية إذا لم يكن الوضع صامتاً تماماً مسبقاً
            if (currentFilter != NotificationManager.INTERRUPTION_FILTER_NONE) {
                prefs.edit()
                    .putInt(KEY_PREV_FILTER, currentFilter)
                    .apply()
                notificationManager.setInterruptionFilter(
                    NotificationManager.INTERRUPTION_FILTER_NONE
                )
                Log.d(TAG, "DND (Total Silence) enabled. Saved previous: $currentFilter")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error muting", e)
        }
    }

    fun restoreNotifications() {
        if (!notificationManager.isNotificationPolicyAccessGranted) return

        // getInt returns NO_PREVIOUS when no filter was saved, so restore then changes nothing.
        val previous = try {
            prefs.getInt(KEY_PREV_FILTER, NO_PREVIOUS)
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring", e)
            return
        }

        try {
            if (previous != NO_PREVIOUS) {
                notificationManager.setInterruptionFilter(previous)
                Log.d(TAG, "DND restored to: $previous")
                // The key is removed only after setInterruptionFilter succeeds. If the call
                // throws, the saved filter stays for the next restore.
                prefs.edit().remove(KEY_PREV_FILTER).apply()
            }
            // With nothing saved, muteNotifications changed nothing, so a silence that is on is the
            // user's own and stays.
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring", e)
        }
    }

    companion object {
        private const val TAG = "AudioVolumeManager"
        private const val PREFS_NAME = "blip_voice_prefs"
        private const val KEY_PREV_FILTER = "previous_interruption_filter"
        /**
         * Marks the absence of a saved filter.
         */
        private const val NO_PREVIOUS = -1
    }
}
