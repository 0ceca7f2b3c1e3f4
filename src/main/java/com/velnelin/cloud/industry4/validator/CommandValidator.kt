/*
 * Checks an incoming CommandRequest for a known type, an unexpired lifetime and a non-empty
 * transaction ID, and returns the first failed check's status, or Accepted when all pass, logging
 * each outcome.
 */
package com.velnelin.cloud.industry4.validator

import android.text.TextUtils
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.models.enums.CommandType
import java.util.Date

class CommandValidator : IValidator<CommandRequest, CommandResponseStatus> {

    /**
     * Checks stop at the first failure, so an expired command with an empty transaction ID reports
     * Expired rather than NotExecuted.
     */
    override fun validate(argument: CommandRequest): ValidatorResult<CommandRequest, CommandResponseStatus> {
        return if (argument.commandType == null || argument.commandType == CommandType.Undefined) {
            TexaCloudLog.w(TAG, "Command type Unknown has unknown type.!")
            ValidatorResult(argument, false, CommandResponseStatus.Unknown)
        } else if (argument.commandTimestamp + argument.timeToLiveInSeconds * 1000 < Date().time) {
            // The deadline is commandTimestamp in milliseconds plus the TTL seconds times 1000; a
            // command stamped 10000 with TTL 5 fails once the clock passes 15000.
            TexaCloudLog.w(TAG, "Message is expired!")
            ValidatorResult(argument, false, CommandResponseStatus.Expired)
        } else if (TextUtils.isEmpty(argument.transactionID)) {
            TexaCloudLog.w(TAG, "Command has invalid Transaction ID!")
            ValidatorResult(argument, false, CommandResponseStatus.NotExecuted)
        } else {
            TexaCloudLog.i(TAG, "Message is valid, saving in queue.")
            ValidatorResult(argument, true, CommandResponseStatus.Accepted)
        }
    }

    companion object {
        private val TAG = CommandValidator::class.java.simpleName
    }
}
