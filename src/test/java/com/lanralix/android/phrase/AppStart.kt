package com.lanralix.android.phrase

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanralix.android.phrase.launch.LaunchActivity
import com.lanralix.android.phrase.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The host's part under Robolectric: starts the activities that the app asks for as Android would
 * (the one below pauses, then stops; a finished one is destroyed), lets the main looper run and
 * keeps the intents meant for other apps.
 */
object Host {
    val activities = mutableListOf<ActivityController<out Activity>>()
    val outside = mutableListOf<Intent>()

    val top: Activity? get() = activities.lastOrNull()?.get()

    fun reset() {
        activities.clear()
        outside.clear()
    }

    fun start(intent: Intent): Activity {
        val below = activities.lastOrNull()
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        activities.add(controller)
        below?.stop()
        return controller.get()
    }

    /** Runs the main looper for [millis], waits for background work, then follows the app's starts. */
    fun run(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        repeat(20) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            if (intent.component?.packageName == BuildConfigPackage) start(intent) else outside.add(intent)
        }
        for (controller in activities.filter { it.get().isFinishing }) {
            val wasTop = controller == activities.last()
            controller.pause().stop().destroy()
            activities.remove(controller)
            if (wasTop) activities.lastOrNull()?.restart()?.resume()
        }
    }

    fun launch(): Activity {
        reset()
        return start(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
    }

    /** The texts a screen shows, the rows of its lists included, in order. */
    fun texts(view: View = top!!.window.decorView): List<String> {
        val texts = mutableListOf<String>()
        if (view.visibility != View.VISIBLE) return texts
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is RecyclerView) {
            for (position in 0 until (view.adapter?.itemCount ?: 0)) {
                row(view, position)?.let { texts.addAll(texts(it)) }
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) texts.addAll(texts(view.getChildAt(i)))
        }
        return texts
    }

    /** The row at [position] of [list], laid out as if scrolled into view. */
    fun row(list: RecyclerView, position: Int): View? {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }

    private const val BuildConfigPackage = "com.lanralix.android.phrase"
}

/** The start: `mvn -q test -Dtest=AppStart` opens the app as a user would and prints Home. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.launch()
        var waited = 0L
        while (Host.top !is MainActivity && waited < 10_000) {
            Host.run(100)
            waited += 100
        }
        println("Activity on top: ${Host.top!!::class.java.name}")
        Host.texts().forEach { println("  $it") }
    }
}
