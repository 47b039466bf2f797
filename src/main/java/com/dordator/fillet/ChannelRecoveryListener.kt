/*
 * Logs at info level, under the "Fillet" tag, when AMQP channel recovery starts and finishes; the
 * recoverable argument is never read, so null is harmless.
 */
package com.dordator.fillet

import android.util.Log

import com.rabbitmq.client.Recoverable
import com.rabbitmq.client.RecoveryListener

/**
 * MessageQueueIntentService attaches one of these to each channel it creates after connecting.
 */
class ChannelRecoveryListener : RecoveryListener {
    override fun handleRecoveryStarted(recoverable: Recoverable?) {
        Log.i("Fillet", "AMQP channel recovery started.")
    }

    override fun handleRecovery(recoverable: Recoverable?) {
        Log.i("Fillet", "AMQP channel recovery completed.")
    }
}
