package de.solrafen.lfanfcreader

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.tabs.TabLayout
import de.solrafen.lfanfcreader.Host.dialog
import de.solrafen.lfanfcreader.Host.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorialContactTest {
    private val activity = Host.start().get()

    private fun tap(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    /** The step shown: the tab, the one black number and description, and the clip. */
    private fun assertStep(step: Int, clip: Int) {
        assertEquals(step, activity.findViewById<TabLayout>(R.id.TabLayout_tut).selectedTabPosition)
        val numbers = listOf(R.id.tv_tut_1, R.id.tv_tut_2, R.id.tv_tut_3)
        val descriptions = listOf(R.id.tv_tut_1d, R.id.tv_tut_2d, R.id.tv_tut_3d)
        for (i in 0..2) {
            val expected = if (i == step) Color.BLACK else Color.parseColor("#9E9E9E")
            assertEquals(expected, activity.findViewById<TextView>(numbers[i]).currentTextColor)
            assertEquals(expected, activity.findViewById<TextView>(descriptions[i]).currentTextColor)
        }
        val video = shadowOf(activity.findViewById<VideoView>(R.id.VideoView_tut))
        assertEquals("android.resource://de.solrafen.lfanfcreader/$clip", video.videoURIString)
    }

    @Test
    fun tutorialStepsFollowButtonsNumbersDescriptionsAndTabs() {
        assertStep(0, R.raw.put_cartrige)
        tap(R.id.btn_tut_next)
        assertStep(1, R.raw.put_handy)
        tap(R.id.btn_tut_next)
        tap(R.id.btn_tut_next)
        assertStep(2, R.raw.select_tab)
        tap(R.id.btn_tut_back)
        tap(R.id.btn_tut_back)
        tap(R.id.btn_tut_back)
        assertStep(0, R.raw.put_cartrige)
        tap(R.id.tv_tut_3)
        assertStep(2, R.raw.select_tab)
        tap(R.id.tv_tut_2d)
        assertStep(1, R.raw.put_handy)
        activity.findViewById<TabLayout>(R.id.TabLayout_tut).getTabAt(0)!!.select()
        idle()
        assertStep(0, R.raw.put_cartrige)
    }

    @Test
    fun contactCopyItemsFillTheClipboard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copies = mapOf(
            R.id.tv_mail to "info@nfc-reader.example",
            R.id.tv_phone to "+00 123 456789",
            R.id.tv_website to "www.nfc-reader.example",
            R.id.tv_address to "Sample Lab, 1 Example Street, Sample Lab Town"
        )
        for ((view, text) in copies) {
            tap(view)
            shadowOf(dialog()).clickOnItem(0)
            assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
    }

    @Test
    fun contactOpenWriteAndDialItemsAskForTheirIntents() {
        val opens = listOf(
            Triple(R.id.logo_full, 0, Intent.ACTION_VIEW to "https://www.nfc-reader.example"),
            Triple(R.id.tv_mail, 1, Intent.ACTION_SENDTO to "mailto:info@nfc-reader.example"),
            Triple(R.id.tv_phone, 1, Intent.ACTION_DIAL to "tel:+00 123 456789"),
            Triple(R.id.tv_website, 1, Intent.ACTION_VIEW to "https://www.nfc-reader.example"),
            Triple(R.id.tv_address, 1, Intent.ACTION_VIEW to "https://www.google.de/maps/search/Sample+Lab+Town")
        )
        for ((view, item, expected) in opens) {
            tap(view)
            shadowOf(dialog()).clickOnItem(item)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(expected.first, started.action)
            assertEquals(expected.second, started.data!!.scheme + ":" + started.data!!.schemeSpecificPart)
        }
    }
}
