@file:JvmName("OrdersMainActivityKt")

package com.dordator.fillet

/**
 * Tab positions in SectionsPagerAdapter. getCount returns 3 to match them.
 */
const val ORDERS_PENDING = 0
const val ORDERS_DELIVERY = 1
const val ORDERS_HISTORY = 2

const val ORDER_ID = "order_id"
const val ORDER_IS_COMPLETED = "order_is_completed"

const val ORDER_STATUS_NEW = "new"
const val ORDER_STATUS_SENT = "sent"
const val ORDER_STATUS_DELIVERY = "delivery"
const val ORDER_STATUS_REJECTED = "rejected"
const val ORDER_STATUS_COMPLETED = "completed"

const val ORDER_DETAILS_REQUEST = 0
