package com.torraren.blipvoice

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsAreSavedAndShownAgainAfterARelaunch() {
        compose.onNodeWithText("Service").assertIsOn().performClick().assertIsOff()
        compose.onNodeWithText("Media scaling").assertIsOff().performClick().assertIsOn()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        compose.onNodeWithText("Media volume: 30%").assertExists()

        val context = compose.activity
        assertFalse(BlipPrefs.isEnabled(context))
        assertTrue(BlipPrefs.isMediaScalingEnabled(context))
        assertEquals(30, BlipPrefs.getMediaVolumePercent(context))

        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Service").assertIsOff()
        compose.onNodeWithText("Media scaling").assertIsOn()
        compose.onNodeWithText("Media volume: 30%").assertExists()
    }

    @Test
    fun permissionsAreShownOpenedAndReadAgainOnResume() {
        val context = compose.activity
        compose.onNodeWithText("Accessibility service: off").assertExists()
        compose.onNodeWithText("Do Not Disturb access: off").assertExists()

        compose.onNodeWithText("Open accessibility settings").performScrollTo().performClick()
        assertEquals(
            Settings.ACTION_ACCESSIBILITY_SETTINGS,
            shadowOf(context).nextStartedActivity.action,
        )
        compose.onNodeWithText("Open Do Not Disturb settings").performScrollTo().performClick()
        assertEquals(
            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            shadowOf(context).nextStartedActivity.action,
        )

        // The user grants both on the system pages and comes back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, WhatsAppMonitorService::class.java).flattenToString(),
        )
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .setNotificationPolicyAccessGranted(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        compose.onNodeWithText("Accessibility service: on").assertExists()
        compose.onNodeWithText("Do Not Disturb access: on").assertExists()
    }
}
