/*
 * Listens for commands on every connection it is bound to and runs each one through the validator.
 * A valid command goes into the per-device command queue and gets an Accepted response. An invalid
 * one is not queued and gets a response carrying the status the validator returned. Responses are
 * sent through the injected publisher.
 */
package com.velnelin.cloud.industry4.commandService

import androidx.core.util.Consumer
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.commandResponsePublisher.ICommandResponsePublisher
import com.velnelin.cloud.industry4.dataPublisher.CommandReceiver
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.models.commands.CommandResponse
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.validator.IValidator

/**
 * Implementation of [ICommandService].
 */
class CommandService constructor(override val commandValidator: IValidator<CommandRequest, CommandResponseStatus>,
                                 override val commandResponsePublisher: ICommandResponsePublisher,
                                 override val commandMessageQueue: IMessageQueue<CommandRequest>) : ICommandService, CommandReceiver {

    /**
     * Registers this service as the connection's command receiver, so that connection's command
     * events reach onCommandReceived.
     */
    override fun bindConnection(connection: IIndustry4Connection) {
        connection.addCommandReceiver(this)
    }

    override fun unbindConnection(connection: IIndustry4Connection) {
        connection.removeCommandReceiver(this)
    }

    override fun onCommandReceived(deviceID: String, gatewayID: String, command: CommandRequest) {
        TexaCloudLog.i(TAG, "Received message $command")
        // The first consumer receives the CommandRequest and runs the accept path. The second
        // receives a CommandResponseStatus, and that status is echoed back unchanged in the
        // response.
        commandValidator.validate(command).map(
            Consumer<CommandRequest> {
                TexaCloudLog.v(TAG, "Command validated, putting in queue and responding with accepted status")
                // The command is queued before Accepted is published, so it is already waiting for
                // execution when the cloud sees the acceptance.
                commandMessageQueue.insertQueueMessageItem(deviceID, command)
                commandResponsePublisher.publishCommandResponse(deviceID, prepareResponse(command, gatewayID, CommandResponseStatus.Accepted))
            },
            Consumer<CommandResponseStatus> {
                TexaCloudLog.w(TAG, "Command invalid, responding with $it status")
                commandResponsePublisher.publishCommandResponse(deviceID, prepareResponse(command, gatewayID, it))
            })
    }

    /**
     * Starts from a builder filled from the request, then overwrites the status, gateway and
     * description. The description defaults to null, and neither caller here passes one, so
     * responses from this class never carry a description.
     */
    private fun prepareResponse(request: CommandRequest,
                                gatewayID: String,
                                status: CommandResponseStatus,
                                statusDescription: String? = null): CommandResponse {
        val builder = CommandResponse.Companion
            .Builder()
            .initFromCommandRequest(request)
        builder.commandResponseStatus = status
        builder.gatewayID = gatewayID
        builder.commandResponseStatusDescription = statusDescription
        return builder.build()
    }

    companion object {
        /**
         * The simple class name, "CommandService", tags this class's log lines.
         */
        private val TAG = CommandService::class.java.simpleName
    }
}
