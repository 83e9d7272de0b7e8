/*
 * Boots the real app in Robolectric, optionally replays a list of clicks and text entries against
 * the Compose semantics tree, then dumps the visible texts and a PNG of the window. Every action
 * is followed by settle, which pumps the main looper until the on-screen text stops changing.
 * nodes, flatten and texts are the tree walk that both the step matching and the dump rely on.
 */
package com.obnevio.mcinsight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import com.obnevio.mcinsight.stubs.AndroidKeyStoreStandIn
import com.obnevio.mcinsight.stubs.PdfDocumentStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android does, in Robolectric: the manifest's content providers (WorkManager's start-up),
 * the keystore and PDF stand-ins, then MainActivity. It prints the texts on the screen and saves the window as
 * target/app-start.png. Not a test (the normal run skips the name): `mvn -B test -Dtest=AppStart`.
 * `-Dsteps="网易邮箱=dev@example.com;密码=correct-horse;登录;分析"` acts as a user would first, in order: `label=text`
 * types into the field of that label, `label` clicks what shows that text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [PdfDocumentStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Installed before anything in the app runs, as TestHost does for the other tests.
        AndroidKeyStoreStandIn.install()
        // Runs the androidx startup provider under the app's authority, so the initializers
        // registered in the manifest run as they would on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obnevio.mcinsight.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        settle(root)
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val label = step.substringBefore('=')
            // Matches a node whose text equals the label exactly; if none does, first throws and
            // the run stops.
            val node = nodes(root).first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            // Only the first '=' splits the step, so "a=b=c" types "b=c" into the field labelled
            // "a".
            if ('=' in step) node.config[SemanticsActions.SetText].action!!(AnnotatedString(step.substringAfter('=')))
            else node.config[SemanticsActions.OnClick].action!!()
            settle(root)
        }
        println("=== screen texts\n" + texts(root).joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== window saved as target/app-start.png")
    }

    private fun settle(root: View) {
        var shown = emptyList<String>()
        // Settles once the screen's texts stay the same for a second, or after a minute.
        val deadline = System.currentTimeMillis() + 60_000
        var stableSince = System.currentTimeMillis()
        // Leaves after one second with no change in the texts, or at the deadline, and fails in
        // neither case.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - stableSince < 1_000) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            // The real sleep gives the clients' own threads time to finish, while the looper's
            // clock moves on by 100 ms on each pass.
            Thread.sleep(50)
            val texts = texts(root)
            if (texts != shown) stableSince = System.currentTimeMillis()
            shown = texts
        }
    }

    /** The merged semantics nodes of the window's compose view, in order. */
    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> flatten(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth first with the parent before its children, so texts come out in tree order.
     */
    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    /**
     * A node's Text parts and any non-empty edit text are joined with spaces; nodes with neither
     * are dropped.
     */
    private fun texts(root: View): List<String> = nodes(root).mapNotNull { node ->
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ).joinToString(" ").ifEmpty { null }
    }
}
