/*
 * Shows a popup for a client phone number read from the launching intent. Tapping call opens the
 * dialer with that number and closes the activity, while dismissing only closes it.
 */
package com.example.evakuator

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.evakuator.ui.theme.EvakuatorTheme

class CallbackActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the extra is missing, this fallback text is both shown and placed in the tel: URI.
        val phone = intent.getStringExtra("client_phone") ?: "Неизвестный"
        val callbackId = intent.getStringExtra("callback_id") ?: ""

        setContent {
            EvakuatorTheme {
                // ACTION_DIAL only pre-fills the dialer, so no call permission is required.
                CallbackPopup(
                    phone = phone,
                    onCallClick = {
                        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                        startActivity(dialIntent)
                        finish()
                    },
                    onDismiss = {
                        finish()
                    }
                )
            }
        }
    }
}
