/*
 * Launches MainActivity over the stub server with a newer release offered, waits until the catalog
 * has titles and the Filmes row exists, and then reads the texts and content descriptions of every
 * semantics node.
 */
package com.drataro.streaming

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start run (README, `mvn -ntp test -Dstart`): the launcher against the stub server. It prints
 * what the screen shows and, where Robolectric's native graphics load, saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    /**
     * Order 0 runs the stubs rule first, so the server and fresh repository state exist before the
     * compose rule at order 1 launches the activity.
     */
    @get:Rule(order = 0) val stubs = StubsRule(newerRelease = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.until { DrataroRepository.catalog.value.titles.isNotEmpty() }
        rule.waitFor(hasTestTag("Filmes"))
        // The unmerged tree keeps child texts that merging would fold into their parents.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
        }
        println("Screen texts:\n" + texts.distinct().joinToString("\n") { "  $it" })
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Views have to be drawn on the UI thread.
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        }
    }
}
