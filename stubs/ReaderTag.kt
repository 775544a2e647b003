// STAND-IN, not the real thing: the reader device's NFC tag. The reader device cannot be had
// here, and Robolectric has no shadow for Ndef, so this file gives both sides of the tag:
// ShadowNdef keeps what the app writes and hands back what is on the tag, and ReaderTag lets the
// device's side (an example or a test) put the reader's replies on it and hands the tag to the
// app as Android does. It decides nothing that the app decides.
package de.solrafen.lfanfcreader.stubs

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Parcelable
import java.io.IOException
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

object ReaderTag {
    private val content = WeakHashMap<Tag, NdefMessage>()

    /** A new reader tag, empty; a read-only one refuses the app's writes. */
    fun create(writable: Boolean = true): Tag {
        val extras = Bundle().apply {
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        return Tag.createMockTag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
    }

    /** The reader's reply: a URI record, then a text record whose language code is [status]. */
    fun reply(tag: Tag, status: String, text: String) {
        content[tag] = NdefMessage(
            NdefRecord.createUri("https://www.nfc-reader.example/lfa-nfc"),
            NdefRecord.createTextRecord(status, text)
        )
    }

    /** What is on the tag now, e.g. the app's request. */
    fun message(tag: Tag): NdefMessage? = content[tag]

    /** The intent that Android hands the app in front when the phone meets the tag. */
    fun discovered(tag: Tag): Intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_TAG, tag)
        .putExtra(NfcAdapter.EXTRA_ID, tag.id)
        .apply { content[tag]?.let { putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(it)) } }

    internal fun write(tag: Tag, message: NdefMessage) {
        content[tag] = message
    }
}

/** Robolectric shadow for Ndef over ReaderTag's content; registered in robolectric.properties. */
@Implements(Ndef::class)
class ShadowNdef : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var ndef: Ndef

    @Implementation
    protected fun getNdefMessage(): NdefMessage? {
        if (!isConnected()) throw IOException("not connected")
        return ReaderTag.message(ndef.tag)
    }

    @Implementation
    protected fun writeNdefMessage(message: NdefMessage) {
        if (!isConnected()) throw IOException("not connected")
        if (!ndef.isWritable) throw IOException("read-only tag")
        ReaderTag.write(ndef.tag, message)
    }
}
