package de.solrafen.lfanfcreader

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The four screens of the main pager, in tab order. Only the screen in front is resumed, so a
 * screen's onResume runs each time its tab is chosen.
 */
class MyAdapter(fm: FragmentManager, private val count: Int) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = count

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> TutorialFragment()
        1 -> MessFragment()
        2 -> HistoryFragment()
        else -> ContactFragment()
    }
}
