/*
 * Checks the call-back popup activity by launching it with client_phone and callback_id extras, or
 * with none. The test clicks its buttons through Compose and reads from the shadow application
 * which activity, if any, it started.
 */
package com.example.evakuator

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallbackActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun open(intent: Intent): CallbackActivity {
        lateinit var activity: CallbackActivity
        // onActivity runs synchronously on the main thread here, so the lateinit is set before it
        // is returned.
        ActivityScenario.launch<CallbackActivity>(intent).onActivity { activity = it }
        return activity
    }

    @Test
    fun callButtonDialsTheClient() {
        val activity = open(Intent(app, CallbackActivity::class.java).putExtra("client_phone", "+79001234567").putExtra("callback_id", "c7"))
        compose.onNodeWithText("+79001234567").assertExists()
        compose.onNodeWithText("Позвонить").performClick()
        // The call button must hand the phone to the dialer as a tel: URI and finish the popup.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79001234567", dial.dataString)
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun closeButtonFinishesAndAMissingPhoneShowsUnknown() {
        // With no extras the popup shows "Неизвестный" as the phone, and closing it starts
        // nothing.
        val activity = open(Intent(app, CallbackActivity::class.java))
        compose.onNodeWithText("Неизвестный").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, activity.isFinishing)
    }
}
