package com.github.galsalio.leavebustracker

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nextbusfeed.NextBusFeed
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the local NextBus feed replacement and points the app at it. */
fun startFeed(): NextBusFeed = NextBusFeed().start().also { System.setProperty("nextbus.endpoint", it.endpoint) }

/** Runs the main looper until [value] gives a result: NextBus answers there once its worker is done. */
fun <T> awaitMain(value: () -> T?): T {
    // Gives up after 10 s rather than hanging the test when no answer ever arrives.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Idling the paused main looper runs the callbacks posted to it. Without this, a posted
        // result is never delivered.
        shadowOf(Looper.getMainLooper()).idle()
        // Null means not yet, so any non-null value ends the wait.
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "no answer within 10 s" }
        Thread.sleep(10)
    }
}

/** Draws the activity's window to target/screens/NAME.png and returns the texts it shows. */
fun showScreen(activity: Activity, name: String): String {
    val root = activity.window.decorView
    // The window must already be laid out, because a width or height of zero makes createBitmap
    // throw.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val texts = mutableListOf<String>()
    fun walk(view: View) {
        // Views that are not visible are skipped along with their children, so only texts on
        // screen are listed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    // For example, "Screen launcher: Leave | Favorite stops".
    return texts.joinToString(" | ", "Screen $name: ")
}
