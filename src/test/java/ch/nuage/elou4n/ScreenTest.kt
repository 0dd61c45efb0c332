package ch.nuage.elou4n

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.nuage.elou4n.ui.MainScreen
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tests that drive MainScreen and its view model with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
abstract class ScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    protected val env = TestEnv()
    protected lateinit var vm: MainViewModel

    @After fun stop() = env.close()

    /**
     * Each loop advances the compose clock by one frame so recomposition and animations keep up,
     * and it fails after 10 s of wall time.
     */
    protected fun until(cond: () -> Boolean) = TestEnv.waitFor(10_000, compose.mainClock::advanceTimeByFrame, cond)

    /** MainScreen with a view model on a device with the library, then a tap on the tab [tab]. */
    protected fun open(tab: String) {
        // This must come before vm(), which waits for the songs and a connected controller.
        env.installDevice()
        vm = env.vm()
        compose.setContent { MainScreen(vm) }
        compose.onNodeWithText(tab).performClick()
    }
}
