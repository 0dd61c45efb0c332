/*
 * Starts MainActivity under Robolectric, waits until its view model is either blocked or knows a
 * remote version, then records what the first screen shows. The texts come from the unmerged
 * semantics tree, and the window's decor view is drawn into target/start.png; both are printed.
 * Native graphics mode and a fixed 400×800 dp screen make the drawing give real pixels at a known
 * size.
 */
package ch.nuage.elou4n

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (mvn test -Pstart): MainActivity under Robolectric with the stand-ins of stubs/,
 * a picture of its screen and the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val env = TestEnv().installDevice()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = androidx.lifecycle.ViewModelProvider(scenarioActivity(scenario))[MainViewModel::class.java]
            // Either outcome means the startup check has ended; the wait fails after 10 s if
            // neither comes.
            compose.waitUntil(10_000) { vm.isBlocked.value || vm.remoteVersion.value != null }
            compose.waitForIdle()
            // Walks the tree level by level: each step maps a level to all its children and stops
            // at the first empty level, so every node is visited once and its Text values come out
            // in breadth-first order.
            val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                    .flatten().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
            }
            val out = File("target/start.png").absoluteFile
            scenario.onActivity { a ->
                val view = a.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen picture: $out")
            println("Texts on screen:")
            texts.forEach { println("  $it") }
        }
        env.close()
    }

    private fun scenarioActivity(s: ActivityScenario<MainActivity>): MainActivity {
        var act: MainActivity? = null
        s.onActivity { act = it }
        return act!!
    }
}
