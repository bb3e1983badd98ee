/*
 * Drives the about screen. Its list has twelve entries, tapping an entry asks for confirmation
 * before opening that entry's licence link, and the toolbar's home item closes the screen. The
 * same row is tapped twice, declined first and then accepted, so the started-activity queue shows
 * what each dialog answer did.
 */
package com.github.galsalio.leavebustracker.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import galsalio.leave.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AboutActivityTest {
    @Test
    fun listsTheLibrariesAndOpensTheTappedLicenceAfterYes() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val list = activity.findViewById(R.id.list) as ListView
        assertEquals(12, list.adapter.count)
        // Row 1 is read by child index, which matches adapter position because the list has not
        // been scrolled.
        assertEquals(listOf("Retrofit", "https://github.com/square/retrofit/blob/master/LICENSE.txt"),
                listOf(R.id.primary, R.id.secondary).map { list.getChildAt(1).findViewById<TextView>(it).text.toString() })

        list.performItemClick(list.getChildAt(1), 1, 1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs anything the button posted; after No, nothing may have been
        // started.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        list.performItemClick(list.getChildAt(1), 1, 1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the oldest queued start, which here is the one sent after Yes.
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://github.com/square/retrofit/blob/master/LICENSE.txt", browse.dataString)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
