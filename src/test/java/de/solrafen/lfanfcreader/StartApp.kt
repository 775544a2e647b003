package de.solrafen.lfanfcreader

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on its host, Robolectric, and prints what the screen shows. The host's part only:
 * a phone with NFC present and switched on, and MainActivity started as the launcher starts it.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val tabs = activity.findViewById<TabLayout>(R.id.TopTabLayout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)?.text.toString() })
        val pager = activity.findViewById<ViewPager>(R.id.TopViewPager)
        println("In front: " + tabs.getTabAt(pager.currentItem)?.text)
        // FragmentPagerAdapter tags each page's fragment with the pager's id and the position
        for (position in 0 until tabs.tabCount) {
            val page = activity.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$position")?.view
            val texts = ArrayList<String>()
            if (page != null) collectTexts(page, texts)
            println("[" + tabs.getTabAt(position)?.text + "] " + texts.joinToString(" | "))
        }
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
