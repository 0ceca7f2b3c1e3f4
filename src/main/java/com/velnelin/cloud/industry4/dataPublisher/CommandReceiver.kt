package com.velnelin.cloud.industry4.dataPublisher

import com.velnelin.cloud.industry4.models.commands.CommandRequest

/**
 * Command receiver, to receive commands from the [IIndustry4Connection].
 */
interface CommandReceiver {
    /**
     * Method called when a command is received.
     *
     * @param deviceID id of the device that receive the command.
     * @param gatewayID id of the gateway that should execute it
     * @param command raw command to be parsed.
     */
    fun onCommandReceived(deviceID: String, gatewayID: String, command: CommandRequest)
}
