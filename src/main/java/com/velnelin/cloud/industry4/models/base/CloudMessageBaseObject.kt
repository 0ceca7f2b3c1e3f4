package com.velnelin.cloud.industry4.models.base

import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

/**
 * Basic structure from which all Industy4 classes should implements.
 *
 * @property messageType Info about type of message
 * @property payloadType Info about type of payload
 * @property version Version
 * @property generationDate Timestamp of creation
 */
abstract class CloudMessageBaseObject {
    /**
     * Subclasses must supply all four values. Together they give the message kind, the payload
     * kind, the version and the creation time.
     */
    abstract val messageType: MessageType
    abstract val payloadType: PayloadType
    abstract val version: String
    abstract val generationDate: Long
}
