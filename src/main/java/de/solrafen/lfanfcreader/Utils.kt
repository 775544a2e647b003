package de.solrafen.lfanfcreader

import android.app.Application
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date

abstract class Utils: Application() {
    companion object {
        sealed class State {
            object INIT: State()
            object STARTUP: State()
            object IDLE: State()
            object MEASURE: State()
            object DISPLAY: State()
        } // Different states of the App

        private var curTag: Tag? = null
        var state: State = State.INIT
        var corMeas: Double = 1.0
        var corRef: Double = 1.0
        var calibrate: Boolean = false
        var allMeasurements: ArrayList<MeasurementSeries> = ArrayList<MeasurementSeries>()

        class ADCval (ref: Double = 1.0, refW: Double = 1.0, meas: Double = 1.0, measW: Double = 1.0, val correct: Boolean = false) {
            // The correction factors are copied when the object is built, so later changes to
            // Utils.corRef/corMeas leave existing results untouched.
            val corRef = Utils.corRef
            val corMeas = Utils.corMeas
            // For example, ref = 200, refW = 100 and corRef = 1.0 give ratioRef = 0.5. The default
            // ADCval yields ratios equal to the correction factors.
            val ratioRef = refW/ref*corRef
            val ratioMeas = measW/meas*corMeas
        } // Result of single measurement

        class MsgID(val id: Int = 0, val correct: Boolean = false)

        class Measurement (val adcRef: ArrayList<Int> = ArrayList<Int>(), val adcRefW: ArrayList<Int> = ArrayList<Int>(),
                           val adcMeas: ArrayList<Int> = ArrayList<Int>(), val adcMeasW: ArrayList<Int> = ArrayList<Int>(), idString: String = "00") {
            val time = Date(System.currentTimeMillis())
            val id = getIDval(idString)
            val adcVal = getADCval(adcRef, adcRefW, adcMeas, adcMeasW)
            /**
             * An invalid measurement reports zero samples.
             */
            val numbers = if (adcVal.correct) adcRef.size else 0
            val correct = (id.correct && adcVal.correct)

            private fun getADCval(ADCref: ArrayList<Int>, ADCrefW: ArrayList<Int>,
                                  ADCmeas: ArrayList<Int>, ADCmeasW: ArrayList<Int>): ADCval {
                fun mean(dat: ArrayList<Int>): Double {
                    var meanval = 0
                    for (i in 0..dat.size-1) { meanval += dat[i] }
                    return meanval.toDouble() / dat.size
                } // Calculate mean of sampled data

                // As Long, so that an empty list's spread (MAX_VALUE - MIN_VALUE) stays large
                // instead of overflowing to -1, and fails the limits below.
                fun max(list: ArrayList<Int>): Long {
                    return when {
                        list.size > 0 -> list.maxOrNull()!!
                        else -> Int.MAX_VALUE }.toLong()
                } // Find maximum of sampled data

                fun min(list: ArrayList<Int>): Long {
                    return when {
                        list.size > 0 -> list.minOrNull()!!
                        else -> Int.MIN_VALUE }.toLong()
                } // Find minimum of sampled data

                // Samples count only if all four lists have equal length and each stays within its
                // spread limit: under 15 counts for ref/meas and under 10 for the W channels.
                // Otherwise the default ADCval has correct = false.
                if ((ADCref.size == ADCrefW.size &&
                            ADCref.size == ADCmeas.size && ADCref.size == ADCmeasW.size) &&
                    (max(ADCref) - min(ADCref) < 15 && max(ADCrefW) - min(ADCrefW) < 10 &&
                            max(ADCmeas) - min(ADCmeas) < 15 && max(ADCmeasW) - min(ADCmeasW) < 10)) {
                    return ADCval(mean(ADCref), mean(ADCrefW), mean(ADCmeas), mean(ADCmeasW), true)
                }
                return ADCval()
            }

            private fun getIDval(msg: String): MsgID {
                // decode first 2 bytes of NFC message payload, corresponds to measurement number (max. 93*93 =~ 1e4)
                val msg1 =  msg[0].toInt() - 33 // first character
                val msg2 =  msg[1].toInt() - 33 // second character
                if (msg1 !in 0..92 || msg2 !in 0..92) { // expected range for any character
                    return MsgID() }

                return MsgID(msg1 + msg2*93, true)
            }
        } // Contains information of a single measurement

        class MeasurementSeries() {
            var length: Int = 0
            var begin = Date(System.currentTimeMillis())
            var end: Date? = null
            var series = arrayListOf<Measurement>()

            fun addMeasurement(meas: Measurement) {
                series.add(meas)
                length += 1
                // begin marks the first added measurement, not the creation of the series.
                if (length == 1) { begin = Date(System.currentTimeMillis()) }
            }

            fun finishMeasurement() {
                end = Date(System.currentTimeMillis())
            }
        } // Contains all measurements belonging to a single measurement procedure

        fun updateTag(intent: Intent) {
            // An intent without a tag keeps the previous tag.
            intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let{
                curTag = it
            }
        } // Update Tag object curTag if there is a new Intent intent with a Tag

        fun readNdefTag(): String? {
            try {
                // Proceed only if tag is specified
                curTag?.let {
                    // Read newest NFC message from tag
                    val tag = Ndef.get(it)
                    tag.connect()
                    val nfcMessage = try { tag.ndefMessage } finally { tag.close() }

                    // Payload of the second record
                    val msgBytes = nfcMessage.records[1].payload
                    return if (msgBytes != null) {
                        Arrays.toString(msgBytes)
                    } else { null }
                }
            } catch (e: Exception) {
            }
            return null
        } // Read NFC tag

        fun readNdefIntent(intent: Intent): String? {
            val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (rawMsgs != null) {
                // Only the first NDEF message is read; without a second record there is no reply.
                val nfcMessage = rawMsgs[0] as NdefMessage
                val msgBytes = nfcMessage.records.getOrNull(1)?.payload
                return if (msgBytes != null) {
                    Arrays.toString(msgBytes)
                } else { null }
            }
            return null
        } // Read NFC intent

        fun writeNdefTag(payload: String, language: String): Boolean {
            fun createTextRecord(payload: String, language: String): NdefRecord {
                // Creates a text NDEF record with the given language code
                val langBytes = language.toByteArray(Charset.forName("US-ASCII"))
                val utfBytes = payload.toByteArray(Charset.forName("US-ASCII"))
                // The status byte holds the language length in its low 6 bits and leaves the
                // UTF-16 bit clear. For example, "en" gives 0x02, then 'e', 'n', then the text.
                // Language codes are limited to 63 bytes.
                val recordPayload = ByteArray(1 + (langBytes.size and 0x3F) + utfBytes.size)
                recordPayload[0] = (langBytes.size and 0x3F).toByte()
                System.arraycopy(langBytes, 0, recordPayload, 1, langBytes.size and 0x3F)
                System.arraycopy(utfBytes, 0, recordPayload,
                        1 + (langBytes.size and 0x3F), utfBytes.size)
                return NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, recordPayload)
            }

            fun createUriRecord(url: String): NdefRecord {
                // Creates a URI record with the specified URL
                val prefix = 0x4.toByte()  // prefix value for https://
                val urlBytes = url.toByteArray(Charset.forName("US-ASCII"))
                val recordPayload = ByteArray(1 + urlBytes.size)
                recordPayload[0] = prefix
                System.arraycopy(urlBytes, 0, recordPayload, 1, urlBytes.size)
                return NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, ByteArray(0) , recordPayload)
            }

            fun writeMessage(nfcMessage: NdefMessage): Boolean {
                try {
                    // If the tag is already formatted, just write the message to it
                    val ndef = Ndef.get(curTag)
                    ndef?.let {
                        it.connect()
                        // Check if the tag is writable; the connection is closed either way
                        try {
                            if (it.isWritable) {
                                it.writeNdefMessage(nfcMessage)
                                return true
                            }
                        } finally { it.close() }
                    }

                    // If the tag is not formatted, format it with the message
                    val format = NdefFormatable.get(curTag)
                    format?.let{
                        it.connect()
                        try {
                            if (it.isConnected) {
                                it.format(nfcMessage)
                                return true
                            }
                        } finally { format.close() }
                    }
                } catch (e: Exception) {
                }
                return false
            }

            // Create NdefMessage with URL and language Strings
            val urlRecord = createUriRecord("www.nfc-reader.example/lfa-nfc")
            val langRecord = createTextRecord(payload, language)
            val nfcMessage = NdefMessage(arrayOf(urlRecord, langRecord))
            return writeMessage(nfcMessage)
        } // Write NFC tag

        fun map(x: Double, xmin: Double, xmax: Double, ymin: Double, ymax: Double): Double {
            // For example, map(5, 0, 10, 0, 100) = 50. If xmin equals xmax, the result is infinite
            // or NaN.
            return (x-xmin)*(ymax-ymin)/(xmax-xmin)+ymin
        } // Map data from [xmin xmax] to [ymin ymax]

        fun dateToString(date: Date): String {
            // A new formatter is built on each call, using the device's default locale and time
            // zone.
            val format = SimpleDateFormat("dd.MM.yyyy - HH:mm:ss")
            return format.format(date)
        } // Date to String format per DEFAULT_TIME_ZONE
    }
}
