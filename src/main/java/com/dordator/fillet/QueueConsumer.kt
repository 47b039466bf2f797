package com.dordator.fillet

import org.json.JSONException
import org.json.JSONObject

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import com.rabbitmq.client.RecoverableChannel

class QueueConsumer(private val channel: RecoverableChannel,
                    private val service: MessageQueueIntentService) : DefaultConsumer(channel) {

    override fun handleDelivery(consumerTag: String?, envelope: Envelope, properties: AMQP.BasicProperties, body: ByteArray?)
    {
        val deliveryTag = envelope.deliveryTag

        // A body must be a UTF-8 JSON object with string "saleId", integer "reference" and string
        // "name". Bad JSON or a missing key shows no notification, and the delivery is acked below all the same.
        if (body != null) try {
            val message = String(body, Charsets.UTF_8)
            val json = JSONObject(message)
            val saleId = json.getString("saleId")
            val reference = json.getInt("reference")
            val buyerName = json.getString("name")
            val text = service.getString(R.string.new_sale_notification_text, buyerName)
            MessageQueueIntentService.notifySale(service, saleId, reference, text)
        } catch (e: JSONException) {
        }

        // Acknowledge the delivery whether or not it had a body
        channel.basicAck(deliveryTag, false)
    }
}
