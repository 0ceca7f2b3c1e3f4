package com.velnelin.cloud.industry4.messageQueue

/**
 * Object representing a queued object inside the message queue.
 */
data class MessageQueueItem<T>(val id: Int, val deviceID: String, val payloadMessage: T, val timestamp: Long) {

    /**
     * Replaces the generated data-class toString; the payload is printed through its own toString.
     */
    override fun toString(): String {
        return ("TexaMessagingQueue{"
                + "id='" + id + '\'' + ", deviceID= '" + deviceID + '\'' + ", payload= '" + payloadMessage + '\'' + ", timestamp= " + timestamp + '}'
                )
    }
}
