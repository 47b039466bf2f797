package com.dordator.fillet

import android.util.Log

import kotlin.jvm.internal.Ref

import com.rabbitmq.client.Recoverable
import com.rabbitmq.client.RecoverableConnection
import com.rabbitmq.client.RecoveryListener
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection

import common.AppSettings
import common.QueuePreferences

/**
 * After a connection recovery, stores and subscribes the recorded queue again, or closes
 * the connection if no named queue was recorded.
 */
class ConnectionRecoveryListener(private val connectionRef: Ref.ObjectRef<RecoverableConnection?>,
                                 private val service: MessageQueueIntentService) : RecoveryListener {
    override fun handleRecoveryStarted(recoverable: Recoverable?) {
        Log.i("Fillet", "AMQP connection recovery started.")
    }

    override fun handleRecovery(recoverable: Recoverable?) {
        Log.i("Fillet", "AMQP connection recovery completed.")

        // Store the AMQP queue name and subscribe it to the AMQP exchange if the
        // preference for receiving push notifications is switched on
        val connection = recoverable as AutorecoveringConnection
        // Only the first recorded queue is used. A server-named queue can be renamed when
        // recovered, hence storing the name again. If there is no name, the connection held in
        // connectionRef is closed.
        val recordedQueue = connection.recordedQueues.values.firstOrNull()
        recordedQueue?.name?.let { queue ->
            QueuePreferences.getInstance(service).queueName = queue
            if (AppSettings.areNotificationsEnabled(service)) MessageQueueIntentService.resubscribeQueue(service, queue)
        } ?: connectionRef.element?.close()
    }
}
