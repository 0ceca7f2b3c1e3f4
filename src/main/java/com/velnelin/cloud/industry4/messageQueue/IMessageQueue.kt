package com.velnelin.cloud.industry4.messageQueue

/**
 * Industry4 message queue.
 *
 * Note:
 *  - T this type is used to implement multiple queue with multiple payload to be queued.
 */
interface IMessageQueue<T> {
    /**
     * Retrieves all queued message.
     *
     * @return list of [MessageQueueItem]
     */
    fun getAllQueuedMessageItem(): List<MessageQueueItem<T>>

    /**
     * Retrieves all queued message with the same [deviceID].
     *
     * @param deviceID deviceID to look for.
     * @return list of [MessageQueueItem]
     */
    fun getQueuedMessageItemByDeviceID(deviceID: String): List<MessageQueueItem<T>>

    /**
     * Retrieves the deviceIDs of all queued message.
     *
     * @return list of device id as [String].
     */
    fun getInstrumentWithQueuedMessageItem(): List<String>

    /**
     * Insert a queue message item.
     *
     * @param deviceID deviceID of the device.
     * @param message payload message to be queued.
     * @return row id of the queued item.
     */
    fun insertQueueMessageItem(deviceID: String, message: T): Long

    /**
     * Removes a queue message item.
     *
     * @param id of the queued message item.
     */
    fun deleteQueueMessageItem(id: Int)

    /**
     * Retrieves all message item with the expired TTL.
     *
     * @param deviceID deviceID to look for.
     * @return list of expired [MessageQueueItem].
     */
    fun getExpiredMessageItem(deviceID: String): List<MessageQueueItem<T>>
}
