/*
 * Sends the run-reset request that follows a firmware update and reports whether the device
 * answered. The request carries a single fixed payload byte, and readBytes accepts any reply that
 * getResponse can parse, without looking at its content.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ResetCommand extends Command
{
    ResetCommand(InputStream inputStream, OutputStream outputStream)
    {
        super(inputStream, outputStream);
    }

    boolean resetAfterFirmwareUpdate()
    {
        byte[] bytes = new byte[1];
        // The payload is fixed at the value 5 for this request.
        bytes[0] = 5;

        return executeCommand(bytes, CommandEnum.RESET_RUN);
    }

    @Override
    protected boolean readBytes()
    {
        int bufferSize = 3000;
        byte[] buffer = new byte[bufferSize];
        boolean bRet = true;
        boolean bReceived = true;

        try
        {
            receiveBytes(buffer, 1000);
        }
        catch (IOException | InterruptedException e)
        {
            bReceived = false;
        }

        if (bReceived)
        {
            // Success depends only on the reply parsing; its body is ignored.
            byte[] response = getResponse(buffer);

            if (response != null)
            {
                bRet = true;
            }
            else
            {
                bRet = false;
            }
        }
        else
        {
            bRet = false;
        }

        return bRet;
    }
}
