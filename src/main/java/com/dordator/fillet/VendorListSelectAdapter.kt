/*
 * Shows one checkable row per vendor, keeps the selected vendors in `checked`, and reports each
 * change through `callback.onToggle`. Checking a vendor with no email opens a dialog that saves
 * the entered email in a local database transaction and then on the remote side. The transaction
 * is marked successful only when the remote update succeeds, and the vendor's old email is put
 * back on either failure. `myRecyclerView` and `callback` must be assigned before any row is
 * clicked, because the click handler reads both. `update` swaps the list and redraws every row,
 * and `checked` keeps its contents across the swap.
 */
package com.dordator.fillet

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class VendorListSelectAdapter(private val activity : android.app.Activity, private var entities : List<Vendor>)
    : RecyclerView.Adapter<VendorListSelectAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox : CheckBox = itemView.findViewById(R.id.vendorCheckBox)
        val numberOfItems : TextView = itemView.findViewById(R.id.numberOfItems)
        val vendorProfileAlertMsg : TextView = itemView.findViewById(R.id.vendorHasNoEmailAddress)
    }

    lateinit var myRecyclerView: RecyclerView
    /**
     * Membership is tested with `contains` and `remove`, so it relies on `Vendor` equality.
     * Nothing here clears the set when `update` replaces the list.
     */
    var checked : MutableSet<Vendor> = mutableSetOf()
    lateinit var callback : OnToggleListener


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.vendor_select, parent, false)
        val holder = ViewHolder(itemView)

        // The listener is attached once per holder, and holders are reused for different rows. So
        // the position is read from the item view when the click happens, not captured at bind
        // time.
        holder.checkBox.setOnClickListener({ view ->
            val position = myRecyclerView.getChildLayoutPosition(itemView)

            // `NO_POSITION` means the view has no current layout position. Returning here avoids
            // indexing `entities` with -1.
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            val vendor = entities[position]
            val checkBox = (view as CheckBox)

            if (checkBox.isChecked) {

                // A vendor without an email is not counted as selected. The box is unchecked and
                // disabled while the dialog is open, so it cannot be toggled again until the
                // dialog ends.
                if (vendor.email.isNullOrBlank()) {
                    checkBox.setChecked(false)
                    checkBox.setEnabled(false)

                    // Only the success path checks the box, hides the alert, and adds the vendor.
                    // The error and cancel paths just re-enable the box, which leaves it
                    // unchecked.
                    showVendorEmailSetDialog(vendor, activity, {
                        /* Email is now set. Proceed. */
                        checkBox.setEnabled(true)
                        checkBox.setChecked(true)
                        holder.vendorProfileAlertMsg.setVisibility(View.GONE)
                        checked.add(vendor)
                        callback.onToggle(true)
                    },{
                        /* Error updating the vendor. */
                        checkBox.setEnabled(true)
                    },{
                        /* Task canceled. */
                        checkBox.setEnabled(true)
                    })

                } else {
                    checked.add(vendor)
                    callback.onToggle(true)
                }
            } else {
                checked.remove(vendor)
                callback.onToggle(false)
            }

        })

        return holder
    }

    private fun showVendorEmailSetDialog(vendor:Vendor,
                                 context: Context,
                                 success: () -> kotlin.Unit,
                                 errorHandler: () -> kotlin.Unit,
                                 cancelHandler: () -> kotlin.Unit) {

        val input = EditText(context)

        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        input.setSingleLine()
        input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.hint = input.resources.getString(R.string.email)

        AlertDialog.Builder(context)
            .setTitle(R.string.update_vendor_email_dialog_title)
            .setMessage(R.string.update_vendor_email_dialog_message)
            .setView(input)
            .setNegativeButton(R.string.cancel, { _, _ ->
                cancelHandler()
            })
            .setPositiveButton(R.string.set, { _, _ ->
                val email = input.text()
                // A null input is handled the same way as pressing Cancel.
                if (email != null) {
                    // The previous value is kept so the in-memory vendor can be restored if either
                    // the local write or the remote write fails.
                    val oldEmail = vendor.email

                    vendor.email = email

                    val database = context.getFilletDatabase()
                    // The local write happens inside this transaction. `setTransactionSuccessful`
                    // is called only once the remote update reports success. Every path ends the
                    // transaction and closes the database.
                    database.beginTransaction()

                    if (vendor.update(database, true)) {
                        vendor.updateOnRemote(activity,{
                            database.setTransactionSuccessful()
                            database.endTransaction()
                            database.close()
                            success()
                        }, {
                            database.endTransaction()
                            database.close()
                            vendor.email = oldEmail
                            errorHandler()
                        })
                    } else {
                        database.endTransaction()
                        database.close()
                        vendor.email = oldEmail
                        errorHandler()
                    }

                } else {
                    cancelHandler()
                }
            })
            .setCancelable(true)
            .setOnCancelListener { cancelHandler() }
            .show()


    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from the dataset at this position
        // - replace the contents of the view with that element
        val vendor = entities[position]
        // The item count shown in the row is the size of `vendor.prices`.
        val numberOfItems = vendor.prices.size

        holder.numberOfItems.text = numberOfItems.formattedNumberOfItems(holder.itemView.resources)
        holder.checkBox.text = vendor.name
        holder.checkBox.isChecked = checked.contains(vendor)

        var hasEmailAddress = vendor.hasEmailAddress
        val isAvailable = hasEmailAddress && vendor.hasPrices

        // The row is disabled when the vendor has no prices. It is also disabled when access is
        // read-only and the vendor has no email. For example, a vendor with prices but no email is
        // disabled under read-only access. Without read-only access the same vendor is enabled, so
        // a click opens the email dialog.
        holder.checkBox.isEnabled = !(vendor.hasPrices == false || organizationAccessIsReadOnly(activity) && !vendor.hasEmailAddress)
        holder.vendorProfileAlertMsg.setVisibility(if (isAvailable) View.GONE else View.VISIBLE)

        // When both conditions fail, the missing-email message takes precedence over the no-items
        // message.
        if (!isAvailable)
            if (!vendor.hasEmailAddress)
                holder.vendorProfileAlertMsg.text = activity.getString(R.string.no_email_address_found)
            else if (!vendor.hasPrices)
                holder.vendorProfileAlertMsg.text = activity.getString(R.string.no_items_are_currently_available)
    }

    /**
     * `notifyDataSetChanged` rebinds all rows. Vendors still in `checked` show as checked again if
     * they appear in the new list.
     */
    fun update(data : List<Vendor>) {
        entities = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = entities.size
}
