/*
 * Launches MainActivity from the manifest's launcher intent. Inside onActivity it renders the
 * decor view into an ARGB bitmap and writes it out as a PNG at full quality. Afterwards it walks
 * the Compose semantics tree, and then the newest platform dialog, for the text to print.
 */
package com.example.evakuator

import android.app.AlertDialog
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: runs the app under Robolectric as Android's launcher does, prints what the main
 * screen shows and saves a picture of it as target/main-screen.png. Not part of the test run;
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * An empty compose rule attaches to whatever activity the scenario launches, so the test can
     * query the screen that MainActivity sets up itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).onActivity { activity ->
            val view = activity.window.decorView
            // Native graphics mode lets this draw real pixels. The bitmap takes the decor view's
            // laid-out size, and the target directory must already exist for the write to succeed.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Главный экран (target/main-screen.png) ==")
        // The matcher accepts every node, and the unmerged tree keeps each text on its own node,
        // so labels inside fields and chips print separately. Editable text adds the fields'
        // current values, and empty strings such as a blank name are skipped.
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
            texts.filter { it.isNotEmpty() }.forEach { println("  $it") }
        }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { println("== Диалог поверх экрана: ${shadowOf(it).title} ==") }
    }
}
