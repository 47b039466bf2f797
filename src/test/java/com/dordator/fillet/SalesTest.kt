package com.dordator.fillet

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.rabbitmq.client.ConnectionFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * New sales of a signed-in seller (sam) over AMQP, from a buyer's (ann's) order, and the sale screens,
 * against the stand-in server and the RabbitMQ broker (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner::class)
class SalesTest {
    private val app get() = RuntimeEnvironment.getApplication()


    /** The JVM, unlike Android, keeps the Basic credentials that the host once accepted: none from or for other tests. */
    @Before @After
    fun forgetCachedCredentials() = forgetCredentials()

    /** A request sent with its own Basic credentials, which the JDK's cache of sam's leaves alone. */
    private fun call(method: String, path: String, user: String, password: String, body: String? = null): JSONObject {
        val c = URL("$REMOTE_URL/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** The seller signed in before: the app starts again and the service that the start asked for connects. */
    private fun connect() {
        app.saveCredentials("sam@farm.example", "sampass1")
        (app as FilletApp).onCreate()
        val start = shadowOf(app).nextStartedService
        assertEquals(MessageQueueIntentService::class.java.name, start.component!!.className)
        Robolectric.buildService(MessageQueueIntentService::class.java, start).create().startCommand(0, 1)
        val queue = common.QueuePreferences.getInstance(app)
        waitFor { queue.queueName != null }
        waitFor { ShadowLog.getLogsForTag("Fillet").any { it.msg == "Subscribed queue to AMQP exchange." } }
    }

    /** Ann orders from sam: the notification of the sale that it makes. */
    private fun saleNotification(): Notification {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val before = notifications.activeNotifications.map { it.id } // a sale's reference is its notification's id
        call("POST", "sync", "ann@kitchen.example", "annpass1", """{"vendors": [{"uuid": "v-sam",
            "lastUpdated": "2024-01-01 00:00:00.000", "name": "Sam's Farm", "email": "sam@farm.example"}]}""")
        call("POST", "orders", "ann@kitchen.example", "annpass1", """{"orders": [{"vendorId": "v-sam",
            "vendorName": "Sam's Farm", "total": 18, "subtotal": 18, "items": [
            {"name": "Sourdough Loaf", "unitName": "loaf", "amount": 3}]}]}""")
        waitFor { notifications.activeNotifications.any { it.id !in before } }
        return notifications.activeNotifications.single { it.id !in before }.notification
    }

    private fun openPackingSlip(): SaleDetailsPackingSlipActivity {
        if (shadowOf(app).peekNextStartedService() != null) connect() // not yet connected in this test
        val intent: Intent = shadowOf(saleNotification().contentIntent).savedIntents.last()
        val activity = Robolectric.buildActivity(SaleDetailsPackingSlipActivity::class.java, intent).setup().get()
        waitFor { activity.isSaleLoaded() }
        return activity
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun text(dialog: android.app.Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun buyersOrderShowsNotificationWithBuyersName() {
        connect()
        val notification = saleNotification()
        assertEquals("Ann's Kitchen placed an order", shadowOf(notification).contentText)
        assertEquals("New sale", shadowOf(notification).contentTitle)

        // A delivery that is no sale shows nothing and the app goes on consuming; the next sale opens its own sale.
        val queue = common.QueuePreferences.getInstance(app).queueName
        ConnectionFactory().apply { host = "127.0.0.1" }.newConnection().use {
            val channel = it.createChannel()
            channel.basicPublish("", queue, null, "no sale".toByteArray())
            val next = saleNotification()
            assertEquals(1, channel.consumerCount(queue))
            fun saleId(n: Notification) = shadowOf(n.contentIntent).savedIntents.last().getStringExtra("sale_id")
            assertNotEquals(saleId(notification), saleId(next))
        }
    }

    @Test
    fun aSellerWhoSignsInAfterTheStartGetsNewSales() {
        // The app started signed out: its connection declares a queue that the server won't subscribe.
        Authenticator.setDefault(null)
        Robolectric.buildService(MessageQueueIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { ShadowLog.getLogsForTag("Fillet").any { "AuthFailureError" in it.msg } }
        signInFromAccount("sam@farm.example", "sampass1")
        Robolectric.buildService(MessageQueueIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        waitFor { ShadowLog.getLogsForTag("Fillet").any { it.msg == "Subscribed queue to AMQP exchange." } }
        assertEquals("Ann's Kitchen placed an order", shadowOf(saleNotification()).contentText)
    }

    @Test
    fun notificationOpensPackingSlipFromServer() {
        val activity = openPackingSlip()
        assertEquals("Ann's Kitchen", text(activity, R.id.buyerName))
        assertEquals("Reference ${activity.saleReference()}", text(activity, R.id.reference))
        assertEquals("1 item", text(activity, R.id.numberOfItems))
        assertEquals("Pickup", text(activity, R.id.fulfillment))
        val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.getChildAt(0)
        assertEquals(listOf("Sourdough Loaf", "3 loaf"), listOf(android.R.id.text1, android.R.id.text2).map {
            row.findViewById<TextView>(it).text.toString()
        })
    }

    /** Picks a choice of the status dialog; gives its label and the message of the dialog that answers. */
    private fun chooseStatus(activity: SaleDetailsPackingSlipActivity, choice: Int): Pair<String, String> {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_set_sale_status))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val label = dialog.listView.adapter.getItem(choice).toString()
        dialog.listView.performItemClick(null, choice, 0)
        waitFor { ShadowDialog.getLatestDialog() !== dialog }
        return label to text(ShadowDialog.getLatestDialog(), android.R.id.message)
    }

    private fun serverStatus(id: String) = call("GET", "sales/$id", "sam@farm.example", "sampass1").getString("status")

    @Test
    fun statusMovesStepByStepOrCancelsAndAFailureSaysSo() {
        val activity = openPackingSlip()
        val id = activity.saleId()
        for ((action, status) in listOf("Confirm sale" to "confirmed by buyer and seller",
                "Mark as ready" to "ready", "Cancel sale" to "cancelled")) {
            val answer = chooseStatus(activity, if (action == "Cancel sale") 1 else 0)
            assertEquals(action to "The sale's status has been updated.", answer)
            assertEquals(status, serverStatus(id))
        }
        // A cancelled sale's status can't be set any more.
        val menu = org.robolectric.fakes.RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.action_set_sale_status).isEnabled)

        // Another device cancels a second sale first: this screen's step is refused.
        val second = openPackingSlip()
        call("PATCH", "sales/${second.saleId()}", "sam@farm.example", "sampass1", """{"status": "cancelled"}""")
        assertEquals("Confirm sale" to "The sale's status could not be updated.", chooseStatus(second, 0))
        assertEquals("confirmed by buyer", second.currentSale().status)
        assertEquals("cancelled", serverStatus(second.saleId()))
    }

    @Test
    fun opensCustomerAndReceiptOfTheSale() {
        val slip = openPackingSlip()
        slip.onOptionsItemSelected(RoboMenuItem(R.id.action_view_customer))
        val customer = Robolectric.buildActivity(SaleDetailsCustomerActivity::class.java,
            shadowOf(slip).nextStartedActivity).setup().get()
        waitFor { customer.isSaleLoaded() }
        assertEquals(listOf("Ann's Kitchen", "ann@kitchen.example", "555-0101", "12 Market Street"),
            listOf(R.id.buyerName, R.id.email, R.id.phone, R.id.address).map { text(customer, it) })

        slip.onOptionsItemSelected(RoboMenuItem(R.id.action_view_receipt))
        val receipt = Robolectric.buildActivity(SaleDetailsReceiptActivity::class.java,
            shadowOf(slip).nextStartedActivity).setup().get()
        waitFor { receipt.isSaleLoaded() }
        assertEquals(slip.saleId(), receipt.currentSale().id)
        assertEquals(text(slip, R.id.reference), text(receipt, R.id.reference))
        assertEquals("$18.00", text(receipt, R.id.total))
    }

    companion object {
        /** The JDK's HttpURLConnection refuses PATCH (Android's allows it): add it to the methods it allows. */
        @BeforeClass @JvmStatic
        fun allowPatch() {
            HttpURLConnection.getFollowRedirects() // its class initialized, so that its own value is set before ours
            val field = HttpURLConnection::class.java.getDeclaredField("methods")
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field),
                arrayOf("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"))
        }
    }
}
