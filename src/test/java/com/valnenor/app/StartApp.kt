package com.valnenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/**
 * The start (README): MainActivity under Robolectric, the app's host here, against the shop server stand-in on
 * this machine. Prints the first screen's semantics tree and saves a PNG of it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The empty rule launches nothing itself: MainActivity starts below, only after the server is
     * up.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Without signUp there is no shop yet, so the first screen is the one offering "Create
        // Workspace".
        val server = TestShop.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Create Workspace")).fetchSemanticsNodes().isNotEmpty() }
            println("=== ValneNor: the first screen ===")
            println(compose.onRoot().printToString(maxDepth = 30))
            // The path is relative to the working directory of the run.
            val png = File("target/start.png")
            it.onActivity { a ->
                val v = a.window.decorView
                // The decor view is laid out by now, since the wait saw composed nodes; a zero
                // width or height would make createBitmap throw.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                png.outputStream().use { o -> bmp.compress(Bitmap.CompressFormat.PNG, 100, o) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
        server.stop()
    }
}
