/*
 * Checks that the activity the manifest marks as launcher starts with the expected toolbar title
 * and subtitle, and saves its screen. A local feed is started for each test instance and stopped
 * after each test. The activity class is looked up by name from the launch intent, so the test
 * follows whatever the manifest declares.
 */
package com.github.galsalio.leavebustracker

import android.app.Activity
import android.support.v7.widget.Toolbar
import galsalio.leave.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the manifest's launcher activity, writes its screen to target/screens and prints its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LauncherTest {
    private val feed = startFeed()

    @After
    fun stopFeed() = feed.stop()

    @Test
    fun launcherShowsToolbarTitleAndSubtitle() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch intent only names a component, and Class.forName returns a wildcard class, so
        // the cast to an Activity class is unchecked.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Leave", toolbar.title)
        assertEquals("Favorite stops", toolbar.subtitle)
        println(showScreen(activity, "launcher"))
    }
}
