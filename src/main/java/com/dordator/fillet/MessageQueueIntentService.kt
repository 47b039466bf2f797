package com.dordator.fillet

import android.app.IntentService
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.android.volley.Response

import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.RecoverableChannel
import com.rabbitmq.client.RecoverableConnection

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import kotlin.jvm.internal.Ref
import kotlin.math.pow

import org.json.JSONObject

import common.AppSettings
import common.QueuePreferences

/**
 * IntentService handles intents one at a time on a single worker thread, so connect and subscribe
 * tasks never run at once.
 */
class MessageQueueIntentService : IntentService("MessageQueueIntentService") {

    /**
     * Nothing in this class resets it, so it counts failures across every connect handled by this
     * instance.
     */
    private var retryCount = 0

    /**
     * Shows a notification about a new sale, which opens the sale's packing slip.
     */
    private fun showSaleNotification(saleId: String?, reference: Int, text: String?) {
        val intent = Intent(this, SaleDetailsPackingSlipActivity::class.java)
        intent.putExtra("sale_id", saleId)
        intent.putExtra("sale_reference", reference)

        // Build a back stack with the activity's parents
        val stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);

        // The sale reference as request code gives each sale's notification its own PendingIntent.
        val pendingIntent = stackBuilder.getPendingIntent(reference, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(this, "fillet")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.new_sale_notification_title))
            .setContentText(text)
            .setSubText(getString(R.string.new_sale_notification_sub_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)
        // The sale reference is the notification ID, so a repeat for the same reference replaces
        // the earlier notification.
        notificationManager.notify(reference, notificationBuilder.build())
    }

    /**
     * Attempts to create a connection to RabbitMQ, retrying with exponential back-off a
     * number of times before giving up.
     */
    private fun connectToRabbitMq() {
        val factory = ConnectionFactory()
        factory.setUsername("<amqp-credential>")
        factory.setPassword("<amqp-credential>")
        factory.setVirtualHost("/")
        factory.setHost("amqp.service.example")
        factory.setPort(5671)
        factory.useSslProtocol(SSLContext.getDefault())

        // Additional configuration to connect to RabbitMQ over SSL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) factory.enableHostnameVerification()
        else factory.enableHostnameVerification(HttpsURLConnection.getDefaultHostnameVerifier())

        // Attempt to connect with truncated exponential back-off
        var connection = Ref.ObjectRef<RecoverableConnection?>()
        // Waits 5000 × 2^retryCount ms after each failure: 5 s, 10 s, 20 s and so on. The eleventh
        // wait, at retryCount 10, is 5,120,000 ms. The next failure gives up, after 12 attempts in
        // total.
        while (true) {
            try {
                connection.element = factory.newConnection() as RecoverableConnection
                connection.element?.addRecoveryListener(ConnectionRecoveryListener(connection, this))
            }
            catch (e: InterruptedException) { return }
            catch (e: Exception) {
                Log.d("Fillet", "Cannot connect to RabbitMQ: $e")

                if (retryCount > 10) {
                    Log.d("Fillet", "Giving up trying to connect to RabbitMQ.")
                    return
                }

                val backOff = (5000L * 2.0.pow(retryCount.toDouble())).toLong()
                try { Thread.sleep(backOff) }
                catch (e: InterruptedException) { return }

                retryCount += 1
                continue
            }

            break
        }

        // Reached only after newConnection succeeded.
        val channel = connection.element?.createChannel() as RecoverableChannel
        channel.addRecoveryListener(ChannelRecoveryListener())
        // An empty name lets the broker name the queue. The remaining arguments declare it
        // non-durable, non-exclusive and auto-delete. The name is stored so startSubscribe can
        // subscribe it later.
        channel.queueDeclare("", false, false, true, null).let { queue ->
            QueuePreferences.getInstance(this).queueName = queue.queue
            // Subscribed only while notifications are enabled, but the name is stored either way.
            if (AppSettings.areNotificationsEnabled(this)) subscribeQueue(queue.queue)
            channel.basicConsume(queue.queue, QueueConsumer(channel, this))
        }
    }

    /**
     * Connect to RabbitMQ and catch any exceptions that may occur.
     */
    private fun connectQuietly() {
        // Logs any failure so it does not escape onHandleIntent.
        try { connectToRabbitMq() }
        catch (e: Exception) { Log.e("Fillet", e.toString()) }
    }

    /**
     * Subscribe a queue to the AMQP exchange.
     */
    private fun subscribeQueue(queue: String?) {
        val data = JSONObject()
        data.put("queue", queue);

        val requestQueue = requestQueue(this)
        val organizationID = getFilletOrganizationID(this);
        val responseListener = Response.Listener<String> {
            Log.i("Fillet", "Subscribed queue to AMQP exchange.")
        }

        val errorListener = Response.ErrorListener { error -> Log.e("Fillet", error.toString()) }
        requestQueue.add(SubscribeRequest(
            "$REMOTE_URL/notifications/amqp/subscribe", data, organizationID,
            responseListener, errorListener))
    }

    /**
     * Subscribes the stored queue again, if there is one.
     */
    private fun resubscribeStoredQueue() {
        val queue = QueuePreferences.getInstance(this).queueName;
        if (queue != null) subscribeQueue(queue)
    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_CONNECT -> connectQuietly()
            ACTION_SUBSCRIBE -> resubscribeStoredQueue()
        }
    }

    companion object {
        private val ACTION_CONNECT = "com.dordator.fillet.action.CONNECT"
        private val ACTION_SUBSCRIBE = "com.dordator.fillet.action.SUBSCRIBE"

        /**
         * These give the listeners and the consumer access to the service's private members.
         */
        fun notifySale(service: MessageQueueIntentService, saleId: String?, reference: Int,
                       text: String?) {
            service.showSaleNotification(saleId, reference, text)
        }

        fun resubscribeQueue(service: MessageQueueIntentService, queue: String?) {
            service.subscribeQueue(queue)
        }

        /**
         * Starts this service to connect to RabbitMQ. If the service is already performing
         * a connection task, this action will be queued.
         */
        fun startConnect(context: Context) {
            val intent = Intent(context, MessageQueueIntentService::class.java)
            intent.action = ACTION_CONNECT
            context.startService(intent)
        }

        /**
         * Starts this service to subscribe the stored RabbitMQ queue to the AMQP exchange.
         * If the service is already performing a subscribe task, this action will be queued.
         */
        fun startSubscribe(context: Context) {
            val intent = Intent(context, MessageQueueIntentService::class.java)
            intent.action = ACTION_SUBSCRIBE
            context.startService(intent)
        }
    }
}
