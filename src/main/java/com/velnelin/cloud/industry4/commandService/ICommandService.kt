package com.velnelin.cloud.industry4.commandService

import com.velnelin.cloud.industry4.commandResponsePublisher.ICommandResponsePublisher
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.validator.IValidator

/**
 * Responsible for supporting command events raised from connections.
 */
interface ICommandService {

    /**
     * Command validation.
     */
    val commandValidator: IValidator<CommandRequest, CommandResponseStatus>

    /**
     * Responsible for raising new command response message to the cloud.
     */
    val commandResponsePublisher: ICommandResponsePublisher

    /**
     * Messages's queue contain data related to command requests awaiting to be pooled and executed.
     */
    val commandMessageQueue: IMessageQueue<CommandRequest>

    /**
     * Binds a connection to this service.
     * When binded, this service start listening for Industry4 command messages related to connected devices.
     * @param connection connection which emit a command received event.
     */
    fun bindConnection(connection: IIndustry4Connection)

    /**
     * Unbinds a connection to this service.
     * When unbinded, this service stop listening for Industry4 command messages related to connected devices.
     * @param connection connection which emit a command received event.
     */
    fun unbindConnection(connection: IIndustry4Connection)
}
