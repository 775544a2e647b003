package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.provider.Settings
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.solrafen.lfanfcreader.Host.dialog
import de.solrafen.lfanfcreader.Host.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun fourTabsOverThePagerAndTheChosenTabComesBack() {
        val app = Host.start()
        val activity = app.get()
        val tabs = activity.findViewById<TabLayout>(R.id.TopTabLayout)
        assertEquals(listOf("Tutorial", "Measurement", "History", "Contact"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertNotNull(activity.findViewById(R.id.btn_tut_next))
        assertNotNull(activity.findViewById(R.id.btn_start))
        assertNotNull(activity.findViewById(R.id.btn_hf_reload))
        assertNotNull(activity.findViewById(R.id.tv_mail))
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        tabs.getTabAt(3)!!.select()
        idle()
        assertEquals(3, activity.findViewById<ViewPager>(R.id.TopViewPager).currentItem)
        app.pause().stop().destroy()

        val again = Host.start().get()
        assertEquals(3, again.findViewById<ViewPager>(R.id.TopViewPager).currentItem)
        assertEquals(3, again.findViewById<TabLayout>(R.id.TopTabLayout).selectedTabPosition)
    }

    @Test
    fun withoutNfcTheDialogClosesTheApp() {
        val activity = Host.start(nfc = false).get()
        assertEquals("NFC support", shadowOf(dialog()).title)
        assertEquals("Your device does not support NFC.", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withNfcOffTheDialogOpensTheNfcSettings() {
        val activity = Host.start(nfcOn = false).get()
        assertEquals("NFC is supported but not activated in the settings.", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
