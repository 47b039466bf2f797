/*
 * Lets the user view and edit a vendor's email, address and phone, with the vendor looked up by
 * the "VENDOR_ID" intent extra. When organization access is read-only, the fields and the save
 * button are disabled. Saving writes the new values to the local database inside a transaction
 * that is committed only after the remote update reports success. On failure the in-memory vendor
 * gets its old values back. The home and back buttons compare the fields with the vendor to decide
 * whether to show a discard-changes dialog.
 */
package com.dordator.fillet

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText

class VendorProfileActivity : AppCompatActivity() {

    private lateinit var vendor : Vendor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_profile)

        val readOnly = organizationAccessIsReadOnly(this)

        // Must run before the fields are filled, because they are filled from this vendor and
        // hasChanges later compares against it.
        vendor = getVendor()

        val vendorEmail = findViewById<EditText>(R.id.email)
        vendor.email?.let { vendorEmail.setText(it) }
        vendorEmail.isEnabled = readOnly.not()

        val vendorAddress = findViewById<EditText>(R.id.address)
        vendor.address?.let { vendorAddress.setText(it) }
        vendorAddress.isEnabled = readOnly.not()

        val vendorPhone = findViewById<EditText>(R.id.phone)
        vendor.phone?.let { vendorPhone.setText(it) }
        vendorPhone.isEnabled = readOnly.not()

        val saveVendorProfile = findViewById<Button>(R.id.saveVendorProfile)
        // In read-only mode the button is disabled and never gets a click listener, so saveVendor
        // cannot run.
        if (organizationAccessIsReadOnly(this)) {
            saveVendorProfile.isEnabled = false
        } else {
            saveVendorProfile.setOnClickListener {
                // The field text is read when the button is clicked, not when the activity is
                // created.
                saveVendor(
                        findViewById<EditText>(R.id.email).text(),
                        findViewById<EditText>(R.id.address).text(),
                        findViewById<EditText>(R.id.phone).text()
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow shows the dialog whenever there are edits, even in read-only mode.
        // Returning true marks the event as handled.
        if (item?.itemId == android.R.id.home) {
            if (hasChanges()) {
                showDiscardChangesDialog()
            } else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // In read-only mode, back always leaves without a prompt.
        if (hasChanges() && !organizationAccessIsReadOnly(this))
            showDiscardChangesDialog()
        else
            super.onBackPressed()
    }

    /**
     * A change is any field whose text differs from the vendor's stored value. Because a failed
     * save restores those values, the unsaved edits still count as changes afterwards.
     */
    private fun hasChanges() : Boolean {
        if (findViewById<EditText>(R.id.email).text() != vendor.email) return true
        if (findViewById<EditText>(R.id.address).text() != vendor.address) return true
        if (findViewById<EditText>(R.id.phone).text() != vendor.phone) return true
        return false
    }


    /**
     * Cancel only closes the dialog. Discard finishes with RESULT_OK and does not write anything.
     */
    private fun showDiscardChangesDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.discard_changes_dialog_title)
                .setMessage(R.string.discard_changes_dialog_message)
                .setNegativeButton(R.string.cancel, { dialogInterface, _ -> dialogInterface.cancel() })
                .setPositiveButton(R.string.discard, { _, _ ->
                    setResult(Activity.RESULT_OK)
                    finish()
                })
                .setCancelable(true)
                .show()
    }


    private fun getVendor () : Vendor {
        val vendorID = intent.getStringExtra("VENDOR_ID")
        return Vendor.instances.getValue(vendorID)
    }

    /**
     * The old values are kept so a failed local or remote update can restore the vendor. The
     * button is disabled until the remote call answers, which blocks a second save while one is
     * pending.
     */
    private fun saveVendor (email : String?, address: String?, phone: String?) {
        val originalEmail = vendor.email
        val originalAddress = vendor.address
        val originalPhone = vendor.phone
        val button = findViewById<Button>(R.id.saveVendorProfile)
        button.isEnabled = false


        val database = getFilletDatabase()

        // The vendor is changed before update() because the update writes the vendor's current
        // fields.
        vendor.email = email
        vendor.address = address
        vendor.phone = phone

        database.beginTransaction()

        if (!vendor.update(database)) {
            // Ending the transaction without marking it successful rolls it back. The database is
            // closed on this path and on both callback paths.
            database.endTransaction()
            database.close()
            vendor.email = originalEmail
            vendor.address = originalAddress
            vendor.phone = originalPhone
            return
        }

        // The local transaction is only committed once the remote update succeeds
        vendor.updateOnRemote(this,
                {
                    // The commit happens only here, after the remote update succeeds. The activity
                    // then closes.
                    database.setTransactionSuccessful()
                    database.endTransaction()
                    database.close()
                    finish()
                },
                {
                    // A remote failure rolls back the local write, enables the button again and
                    // restores the old values, so the user's edits stay in the fields.
                    database.endTransaction()
                    database.close()
                    button.isEnabled = true
                    vendor.email = originalEmail
                    vendor.address = originalAddress
                    vendor.phone = originalPhone
                })
    }
}
