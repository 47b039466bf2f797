/*
 * Formats a count through plural resources; the count picks the plural form and also fills the
 * placeholder.
 */
package com.dordator.fillet

import android.content.res.Resources

fun Int.formattedNumberOfItems(resources: Resources): String =
    resources.getQuantityString(R.plurals.numberOfItems, this, this)
