package com.pridator.anywhere

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** Reads Compose's semantics trees of every window (popups too) and taps them with real touch events. */
class UiDriver {
    fun advance(ms: Long = 100) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS) }

    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Every semantics node with the window it is in. */
    private fun windows() = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").mapNotNull(::root)

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> {
        val out = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        for (window in windows()) {
            fun walk(n: SemanticsNode) { out += window to n; n.children.forEach(::walk) }
            walk(window.semanticsOwner.rootSemanticsNode)
        }
        return out
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.second.texts() }

    /** Idles the main looper until [condition] holds, for up to 20 s. */
    fun waitFor(what: String, condition: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(texts())) {
            assertTrue("$what: ${texts()}", System.currentTimeMillis() < end)
            advance(32)
            Thread.sleep(20)
        }
    }

    /** Taps the clickable node that shows [label] or holds a node that does; for null, the first clickable node. */
    fun click(label: String?) {
        val clickable = nodes().filter { it.second.config.getOrNull(SemanticsActions.OnClick) != null }
        val (window, node) = (if (label == null) clickable.firstOrNull() else clickable.lastOrNull { (_, n) ->
            (n.children + n).any { label in it.texts() }
        }) ?: error("no node '$label' in ${texts()}")
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
            if (action == MotionEvent.ACTION_UP) advance(50)
            val ev = MotionEvent.obtain(t, time, action, c.x, c.y, 0)
            window.view.dispatchTouchEvent(ev)
            ev.recycle()
        }
        advance(300)
        // Back to frames on demand once no popup is open (see longClick).
        if (windows().size == 1) ShadowChoreographer.setPaused(false)
    }

    /** Compose times a long press on the wall clock, so this runs the node's long-click action instead. */
    fun longClick(label: String) {
        // A Popup asks for a frame on every frame; frames must wait for the clock while one is open.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        nodes().map { it.second }.first { label in it.texts() && it.config.getOrNull(SemanticsActions.OnLongClick) != null }
            .config[SemanticsActions.OnLongClick].action!!()
        advance(300)
    }

    fun type(fieldLabel: String, text: String) {
        nodes().map { it.second }.first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && (n.children + n).any { fieldLabel in it.texts() } }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        advance(100)
    }
}
