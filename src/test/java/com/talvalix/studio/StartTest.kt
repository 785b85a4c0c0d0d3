/*
 * Checks the first screens. It writes a PNG of the signed-out start screen at 400×800 dp with
 * native graphics, and checks that signing in shows the greeting and every Tab label.
 */
package com.talvalix.studio

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import com.talvalix.studio.ui.Tab
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTest : AppTest() {
    /** The start: writes what MainActivity first shows to target/start.png. */
    @Test
    fun start() {
        see("Instructor sign in")
        // Relative to the working directory; the target folder must already exist, or outputStream
        // throws FileNotFoundException.
        val file = File("target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.absolutePath}")
    }

    @Test
    fun signInShowsTheFiveTabs() {
        signIn()
        see("Welcome back, Ana Ruiz")
        // Waits for each label in turn, so a missing tab fails after 5000 ms.
        Tab.entries.forEach { see(it.label) }
    }
}
