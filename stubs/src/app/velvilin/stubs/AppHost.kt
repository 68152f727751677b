/*
 * The host's part of the start command: Robolectric stands in for the device. StubHostRule starts
 * the backend replacement, points the app at it (velvilin.backendUrl) and installs the device
 * stand-ins (keystore, PATCH); AppHost then runs VelviLinApplication and MainActivity, prints the
 * texts the first screen shows and, where Robolectric's native graphics load (x86_64), saves a PNG
 * of it. Run by ./start; tests reuse StubHostRule.
 */
package app.velvilin.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import app.velvilin.android.MainActivity
import app.velvilin.stubs.backend.StubBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

class StubHostRule : ExternalResource() {
    lateinit var backend: StubBackend

    override fun before() {
        AndroidKeyStoreStandIn.install()
        DeviceHttpStandIn.install()
        // FileProvider keeps each authority's roots from its first use in the process; each test has its own cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        backend = StubBackend.start()
        System.setProperty("velvilin.backendUrl", backend.url)
    }

    override fun after() {
        System.clearProperty("velvilin.backendUrl")
        backend.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val host = StubHostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun firstScreen() {
        compose.waitForIdle()
        println("Backend replacement: ${host.backend.url}")
        println("First screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("  $it") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun firstScreenPng() {
        firstScreen()
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/first-screen.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG of the first screen: ${out.absolutePath}")
    }
}
