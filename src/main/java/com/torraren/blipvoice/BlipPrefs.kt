/*
 * Reads and writes the app's settings in the same preferences file that AudioVolumeManager uses.
 * Each getter has a default for a missing key: the service is enabled, media scaling is off, and
 * the percentage is 50. The percentage is clamped to 0..100 on both write and read, so a stored
 * 150 reads back as 100. The saved media volume is a raw stream level, and -1 means none is saved.
 * Writes use apply, so they are visible at once to later reads in this process.
 */
package com.torraren.blipvoice

import android.content.Context

object BlipPrefs {

    private const val PREFS_NAME = "blip_voice_prefs"
    private const val KEY_MEDIA_SCALING_ENABLED = "media_scaling_enabled"
    private const val KEY_MEDIA_VOLUME_PERCENT = "media_volume_percent"
    private const val KEY_SAVED_MEDIA_VOLUME = "saved_media_volume"
    private const val KEY_ENABLED = "service_enabled"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()

    fun isMediaScalingEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MEDIA_SCALING_ENABLED, false)

    fun setMediaScalingEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_MEDIA_SCALING_ENABLED, enabled).apply()

    fun getMediaVolumePercent(context: Context): Int =
        prefs(context).getInt(KEY_MEDIA_VOLUME_PERCENT, 50).coerceIn(0, 100)

    fun setMediaVolumePercent(context: Context, percent: Int) =
        prefs(context).edit().putInt(KEY_MEDIA_VOLUME_PERCENT, percent.coerceIn(0, 100)).apply()

    /** المستوى الخام لوسائط الإعلام قبل أي تعديل (-1 = لا يوجد). */
    fun getSavedMediaVolume(context: Context): Int =
        prefs(context).getInt(KEY_SAVED_MEDIA_VOLUME, -1)

    fun setSavedMediaVolume(context: Context, volume: Int) =
        prefs(context).edit().putInt(KEY_SAVED_MEDIA_VOLUME, volume).apply()

    fun clearSavedMediaVolume(context: Context) =
        prefs(context).edit().remove(KEY_SAVED_MEDIA_VOLUME).apply()
}
