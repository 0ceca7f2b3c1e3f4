/*
 * Sends the set-measurement-mode request with one payload byte taken from ModeMeas.getValue and
 * reports whether the device answered. readBytes is called by the shared Command exchange after
 * the request is written; it waits up to the same timeout as the other commands and accepts any
 * reply that getResponse can parse, without inspecting its content.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ModeMeasCommand extends Command
{
    ModeMeasCommand(InputStream inputStream, OutputStream outputStream)
    {
        super(inputStream, outputStream);
    }

    /**
     * The payload is the mode's single byte, for example 0 for PC.
     */
    boolean setModeMeas(ModeMeas mode)
    {
        byte[] bytes = new byte[1];
        bytes[0] = mode.getValue();

        return executeCommand(bytes, CommandEnum.SET_MODE_MEAS);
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
            // The reply body is not read; success depends only on getResponse returning a non-null
            // array.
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
