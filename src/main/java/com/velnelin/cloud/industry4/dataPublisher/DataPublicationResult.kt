package com.velnelin.cloud.industry4.dataPublisher

/**
 * Interface of the data publish result
 *
 * onSuccess -> message sent, no queueing needed
 * onFailure -> message not sent, queue it
 *
 */
interface DataPublicationResult {
    /**
     * Event triggered on success publication
     */
    fun onSuccess()
    /**
     * Event triggered on failure publication
     */
    fun onFailure()
}
