/*
 * Runs a three-step tutorial screen in which one integer step index (0, 1 or 2) drives a tab bar,
 * the colors of six text views and which raw video a VideoView loops. The next and back buttons,
 * taps on any step heading or description, and tab selection each only change state and then call
 * applyState, so applyState is the one place that turns the index into UI. applyState recolors the
 * texts, selects the matching tab, then loads and starts that step's video, whose completion
 * listener restarts it. Every handler and lifecycle method reaches its widgets through the view
 * stored in onCreateView, so they all depend on onCreateView having run first. onPause pauses
 * playback, and onResume rebuilds the current step, which reloads the video from its start.
 */
package de.solrafen.lfanfcreader

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

/**
 * Both state and ready are public mutable fields; setting state from outside has no visible effect
 * until applyState next runs, on a resume or on one of the handlers.
 */
class TutorialFragment : Fragment()
{
    /**
     * Root of the inflated layout; being lateinit, reading it in onPause or applyState before
     * onCreateView has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var thisView: View
    /**
     * Values other than 0, 1 and 2 can only come from tab.position; the next button, the back
     * button, the video choice and setTextColor all treat such a value like step 0.
     */
    var state = 0 // state machine, run through steps in order 0,1,2
    /**
     * Starts false and becomes true the first time any step's video plays to its end; nothing in
     * this class sets it back to false.
     */
    var ready: Boolean = false

    override fun onCreateView(
            inflater:           LayoutInflater,
            container:          ViewGroup?,
            savedInstanceState: Bundle?
                             ): View?
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        thisView = inflater.inflate(R.layout.fragment_tutorial, container, false)

        //schritte manuell weiterschalten mit knöpfen
        thisView.findViewById<ImageButton>(R.id.btn_tut_next).setOnClickListener(object :
                                                                                         View.OnClickListener
                                                                                 {
                                                                                     override fun onClick(it: View?)
                                                                                     {
                                                                                         // Advances one step and stops at the last: 0 goes to
                                                                                         // 1, both 1 and 2 go to 2, and any other value falls
                                                                                         // back to 0, so pressing next on step 2 stays on
                                                                                         // step 2 and reloads its video from the start.
                                                                                         state = when (state)
                                                                                         {
                                                                                             0    -> 1
                                                                                             1, 2 -> 2
                                                                                             else -> 0
                                                                                         }
                                                                                         applyState()
                                                                                     }
                                                                                 })

        thisView.findViewById<ImageButton>(R.id.btn_tut_back).setOnClickListener(object :
                                                                                         View.OnClickListener
                                                                                 {
                                                                                     override fun onClick(it: View?)
                                                                                     {
                                                                                         // Steps back one and stops at the first: 2 goes to
                                                                                         // 1, while 1, 0 and any other value all go to 0.
                                                                                         state = when (state)
                                                                                         {
                                                                                             2    -> 1
                                                                                             else -> 0
                                                                                         }
                                                                                         applyState()
                                                                                     }
                                                                                 })
        // außerdem auch mit schritt nummern -> zurückspringen zu beliebigen schritt
        thisView.findViewById<TextView>(R.id.tv_tut_1d).setOnClickListener(object :
                                                                                   View.OnClickListener
                                                                           {
                                                                               override fun onClick(it: View?)
                                                                               {
                                                                                   // The description of step 0 and its heading below
                                                                                   // both jump here; steps 1 and 2 repeat the same pair
                                                                                   // of listeners with their own index, so a step is
                                                                                   // reachable from either of its two text views.
                                                                                   state = 0
                                                                                   applyState()
                                                                               }
                                                                           })
        thisView.findViewById<TextView>(R.id.tv_tut_1).setOnClickListener(object :
                                                                                  View.OnClickListener
                                                                          {
                                                                              override fun onClick(it: View?)
                                                                              {
                                                                                  state = 0
                                                                                  applyState()
                                                                              }
                                                                          })

        thisView.findViewById<TextView>(R.id.tv_tut_2d).setOnClickListener(object :
                                                                                   View.OnClickListener
                                                                           {
                                                                               override fun onClick(it: View?)
                                                                               {
                                                                                   state = 1
                                                                                   applyState()
                                                                               }
                                                                           })

        thisView.findViewById<TextView>(R.id.tv_tut_2).setOnClickListener(object :
                                                                                  View.OnClickListener
                                                                          {
                                                                              override fun onClick(it: View?)
                                                                              {
                                                                                  state = 1
                                                                                  applyState()
                                                                              }
                                                                          })

        thisView.findViewById<TextView>(R.id.tv_tut_3d).setOnClickListener(object :
                                                                                   View.OnClickListener
                                                                           {
                                                                               override fun onClick(it: View?)
                                                                               {
                                                                                   state = 2
                                                                                   applyState()
                                                                               }
                                                                           })

        thisView.findViewById<TextView>(R.id.tv_tut_3).setOnClickListener(object :
                                                                                  View.OnClickListener
                                                                          {
                                                                              override fun onClick(it: View?)
                                                                              {
                                                                                  state = 2
                                                                                  applyState()
                                                                              }
                                                                          })
        // Tab positions are zero-based and are used directly as step indices, so the tab order in
        // the layout has to follow the step order.
        thisView.findViewById<TabLayout>(R.id.TabLayout_tut).addOnTabSelectedListener(object :
                                                                                              TabLayout.OnTabSelectedListener
                                                                                      {
                                                                                          // Reselecting or leaving a tab needs no action; only
                                                                                          // a change of selection updates the step.
                                                                                          override fun onTabReselected(tab: TabLayout.Tab)
                                                                                          {
                                                                                          }

                                                                                          override fun onTabUnselected(tab: TabLayout.Tab)
                                                                                          {
                                                                                          }

                                                                                          override fun onTabSelected(tab: TabLayout.Tab)
                                                                                          {
                                                                                              // applyState selects the tab for the current step,
                                                                                              // so a step changed by a button also moves the tab
                                                                                              // and arrives back here with the same index.
                                                                                              state = tab.position
                                                                                              applyState()
                                                                                          }
                                                                                      })

        // The step descriptions are filled from string resources once per view creation;
        // applyState changes only their colors, never their text.
        val tv_tut          = thisView.findViewById<TextView>(R.id.tv_tut_1d)
        tv_tut.text = getString(R.string.putLfaStripInTheDevice)
        val tv_tut2 = thisView.findViewById<TextView>(R.id.tv_tut_2d)
        tv_tut2.text = getString(R.string.putYourPhoneOnTheDevice)
        val tv_tut3 = thisView.findViewById<TextView>(R.id.tv_tut_3d)
        tv_tut3.text = getString(R.string.selectMeasurementTabInTheApp)

        // Handlers are wired before the view is returned, but no step is applied yet; the first
        // applyState happens in onResume.
        return thisView
    }

    override fun onResume()
    {
        super.onResume()
        // Rebuilding the step on every resume shows step 0 on first display, since state starts at
        // 0, and after a pause restarts the current step's video from its beginning instead of
        // continuing.
        applyState()
    }

    override fun onPause()
    {
        super.onPause()
        // Pausing stops playback while the fragment is not in the foreground; the position is not
        // kept, because onResume sets the video URI again.
        val videoTut = thisView.findViewById<VideoView>(R.id.VideoView_tut)
        videoTut.pause()
    }


    /**
     * Pushes the current state into the colors, the tab bar and the video, in that order; it is
     * called after every state change and on resume.
     */
    private fun applyState()
    {
        // When the selected tab changes, the tab listener receives onTabSelected and calls
        // applyState again with the same index, so colors, tab and video end up the same whichever
        // pass sets them last.
        setTextColor()
        // tab passend zum aktuellen schritt auswählen
        thisView.findViewById<TabLayout>(R.id.TabLayout_tut).getTabAt(state)?.select()

        // Picks the raw video for the step; any index other than 1 or 2, including 0, plays
        // put_cartrige.
        val videoFile = when (state)
        {
            1 -> R.raw.put_handy
            2 -> R.raw.select_tab
            else -> R.raw.put_cartrige
        }
        // The android.resource scheme plus the package name and the numeric resource id lets
        // VideoView open a raw resource packaged in the app itself; the path is the integer id,
        // not the file name.
        val videoUri =
                "android.resource://${thisView.context.packageName}/${videoFile}"
        // Setting a new URI replaces the video that was loaded before, so the previous step's
        // video stops here.
        thisView.findViewById<VideoView>(R.id.VideoView_tut).setVideoURI(Uri.parse(videoUri))
        thisView.findViewById<VideoView>(R.id.VideoView_tut).setOnCompletionListener(object :
                                                                                             MediaPlayer.OnCompletionListener
                                                                                     {
                                                                                         override fun onCompletion(it: MediaPlayer?)
                                                                                         {
                                                                                             // Restarting on completion makes each step's video
                                                                                             // loop until the step changes or the fragment
                                                                                             // pauses.
                                                                                             thisView.findViewById<VideoView>(
                                                                                                     R.id.VideoView_tut)
                                                                                                 .start()
                                                                                             // Becomes true at the first completion of any step's
                                                                                             // video.
                                                                                             ready = true
                                                                                         }
                                                                                     })
        // Calling start before the media is prepared is allowed; VideoView keeps the request and
        // begins playing once preparation finishes.
        thisView.findViewById<VideoView>(R.id.VideoView_tut).start()
    }


    /**
     * Highlights the current step: its heading tv_tut_N and description tv_tut_Nd are set to black
     * and the other four views to imms_grau, with N counted from 1. For example, state 1 turns
     * tv_tut_2 and tv_tut_2d black and tv_tut_1, tv_tut_3, tv_tut_1d and tv_tut_3d grey.
     * requireContext throws when the fragment is not attached, so this may only run while it is.
     */
    private fun setTextColor()
    {
        when (state)
        {
            1 ->
            {
                thisView.findViewById<TextView>(R.id.tv_tut_1).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_2).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black))

                thisView.findViewById<TextView>(R.id.tv_tut_3).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_1d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_2d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black))

                thisView.findViewById<TextView>(R.id.tv_tut_3d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))
            }

            // Step 2 highlights the third heading and description and greys out the first two
            // steps.
            2 ->
            {
                thisView.findViewById<TextView>(R.id.tv_tut_1).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_2).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_3).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black))

                thisView.findViewById<TextView>(R.id.tv_tut_1d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_2d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_3d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black))
            }

            else ->
            {
                // Step 0 and every index the other branches do not match land here, highlighting
                // the first step.
                thisView.findViewById<TextView>(R.id.tv_tut_1).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black))

                thisView.findViewById<TextView>(R.id.tv_tut_2).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_3).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_1d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black))

                thisView.findViewById<TextView>(R.id.tv_tut_2d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))

                thisView.findViewById<TextView>(R.id.tv_tut_3d).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.imms_grau))
            }
        }
    }
}
