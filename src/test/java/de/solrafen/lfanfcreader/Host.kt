package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.widget.Button
import de.solrafen.lfanfcreader.stubs.ReaderTag
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The host's part for the tests: a phone with or without NFC, the looper, and the reader's moves. */
object Host {
    fun start(nfc: Boolean = true, nfcOn: Boolean = true): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        if (nfc) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
        }
        // Utils' state lives in statics that outlast a test in the same sandbox.
        Utils.calibrate = false
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** The phone meets the reader's tag: "~~" starts the reader, "!!" 2.5 s later says it started. */
    fun connectReader(app: ActivityController<MainActivity>): Tag {
        val tag = ReaderTag.create()
        ReaderTag.reply(tag, "~~", "0")
        app.newIntent(ReaderTag.discovered(tag))
        idle()
        ReaderTag.reply(tag, "!!", "0")
        idle(2500)
        return tag
    }

    /** Start button, the reader acknowledges with "~~", then answers [result] under sample [id]. */
    fun measure(activity: MainActivity, tag: Tag, id: String, result: String) {
        activity.findViewById<Button>(R.id.btn_start).performClick()
        ReaderTag.reply(tag, "~~", "0")
        idle(1000)
        ReaderTag.reply(tag, id, result)
        idle(2500)
    }
}
