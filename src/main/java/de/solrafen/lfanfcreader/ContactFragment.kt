/*
 * Builds a contact screen where each of five views (the logo, mail, phone, website and address
 * fields) opens an AlertDialog of actions for one contact detail. The index of the tapped item
 * picks the action: either copy a string resource to the clipboard and confirm with a toast, or
 * hand the value to another app through an intent (browser, mail app, dialer or maps). Nothing is
 * kept between clicks; each click builds a fresh dialog and reads its values from resources at
 * that moment.
 */
package de.solrafen.lfanfcreader

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

class ContactFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // attachToRoot is false because the fragment manager, not the inflater, puts the returned
        // view into the container.
        val thisView: View = inflater.inflate(R.layout.fragment_contact, container, false)

        val contactLogo: ImageView = thisView.findViewById(R.id.logo_full)
        contactLogo.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(getContext())
            dialogBuilder.setTitle(getString(R.string.contact_website))
            val opt: Array<String> = arrayOf(
                getString(R.string.open)
            )
            // which is the position in opt, so with a single entry only 0 can arrive.
            dialogBuilder.setItems(opt, DialogInterface.OnClickListener { dialog, which ->
                if(which == 0)
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.contact_website))))
            })
            dialogBuilder.create().show()
        }


        val contactMail: TextView = thisView.findViewById(R.id.tv_mail)
        contactMail.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(getContext())
            dialogBuilder.setTitle(getString(R.string.contact_mail))
            val opt: Array<String> = arrayOf(
                getString(R.string.copy),
                getString(R.string.writeMail)
            )
            // Positions follow opt: 0 copies, 1 writes a mail; the two ifs are exclusive because
            // which has one value per tap.
            dialogBuilder.setItems(opt, DialogInterface.OnClickListener { dialog, which ->
                if(which == 0){
                    // getContext() is non-null only while the fragment is attached; !! throws if
                    // the dialog outlives that.
                    val clipboard: ClipboardManager = getContext()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The label is only a description of the clip; the pasted text is the address
                    // itself.
                    val clip: ClipData = ClipData.newPlainText("mail", getString(R.string.contact_mail))
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(getContext(), getString(R.string.addressCopied), Toast.LENGTH_SHORT).show()
                }
                if(which == 1) {
                    // ACTION_SENDTO with a mailto Uri limits the choice to apps that handle mail
                    // addresses.
                    val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.fromParts("mailto", getString(R.string.contact_mail), null)
                        // The app name becomes the mail subject so the message shows where it came
                        // from.
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    }
                    startActivity(mailIntent)
                }

            })
            dialogBuilder.create().show()
        }


        val contactPhone: TextView = thisView.findViewById(R.id.tv_phone)
        contactPhone.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(getContext())
            dialogBuilder.setTitle(getString(R.string.contact_phone))
            val opt: Array<String> = arrayOf(
                getString(R.string.copy),
                getString(R.string.call)
            )
            dialogBuilder.setItems(opt, DialogInterface.OnClickListener { dialog, which ->
                if(which == 0){
                    val clipboard: ClipboardManager = getContext()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the same resource the dialog shows as its title, so the pasted number
                    // matches what the user saw.
                    val clip: ClipData = ClipData.newPlainText("phone", getString(R.string.contact_phone))
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(getContext(), getString(R.string.numberCopied), Toast.LENGTH_SHORT).show()
                }
                if(which == 1){
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to start the call, so no call permission is needed.
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_phone))))
                }

            })
            dialogBuilder.create().show()
        }

        val contactWebsite: TextView = thisView.findViewById(R.id.tv_website)
        contactWebsite.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(getContext())
            dialogBuilder.setTitle(getString(R.string.contact_website))
            val opt: Array<String> = arrayOf(
                getString(R.string.copy),
                getString(R.string.open)
            )
            dialogBuilder.setItems(opt, DialogInterface.OnClickListener { dialog, which ->
                if(which == 0){
                    val clipboard: ClipboardManager = getContext()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText("address", getString(R.string.contact_website))
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(getContext(), getString(R.string.addressCopied), Toast.LENGTH_SHORT).show()
                }
                if(which == 1) {
                    // Same URL as the logo dialog, which offers only this open action without the
                    // copy entry.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.contact_website))))
                }
            })
            dialogBuilder.create().show()
        }

        val contactDescription: TextView = thisView.findViewById(R.id.tv_address)
        contactDescription.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(getContext())
            dialogBuilder.setTitle(getString(R.string.immsAddressIlmenau))
            val opt: Array<String> = arrayOf(
                getString(R.string.copy),
                getString(R.string.openInGoogleMaps)
            )
            dialogBuilder.setItems(opt, DialogInterface.OnClickListener { dialog, which ->
                if(which == 0){
                    val clipboard: ClipboardManager = getContext()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The copied text comes from contact_address_single, a different resource from
                    // the title, so the title and the clipboard can differ.
                    val clip: ClipData = ClipData.newPlainText("address", getString(R.string.contact_address_single))
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(getContext(), getString(R.string.addressCopied), Toast.LENGTH_SHORT).show()
                }
                if(which == 1) {
                    // This search URL is fixed in code, so changing the address resources does not
                    // change where the maps link points.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.de/maps/search/Sample+Lab+Town")))
                }
            })
            dialogBuilder.create().show()
        }

        return thisView
    }
}
