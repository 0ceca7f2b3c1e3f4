/*
 * Sends a ping payload and succeeds only when the device echoes exactly the same bytes. ping
 * stores the payload before running the shared exchange, because readBytes needs its length for
 * the buffer size and its content for the comparison. Both overridden steps log a debug message
 * when they fail.
 */
package com.velnelin.laserexaminerlib.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class PingCommand extends Command
{
	private final static String TAG = PingCommand.class.getSimpleName();
	
	/**
	 * Set by ping before the exchange, so readBytes can size its buffer and check the echo.
	 */
	private byte[] pingInputBytes;
	
	PingCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	boolean ping(byte[] inputBytes)
	{
		pingInputBytes = inputBytes;
		return executeCommand(inputBytes, CommandEnum.PING);
	}
	
	@Override
    protected boolean writeBytes(byte[] bytes)
    {
        if(super.writeBytes(bytes))
        {
            return true;
        }
        else
        {
            Log.d(TAG, "Could not send ping");
            return false;
        }
    }
	
	@Override
	protected boolean readBytes()
	{
		// Example: a 30-byte payload gets a 100-byte buffer, and an 80-byte payload gets a
		// 160-byte buffer.
		int bufferSize = Math.max(100, pingInputBytes.length*2);
		byte[] buffer = new byte[bufferSize];
		boolean bRet = false;
		boolean bReceived = true;
		
		try
		{
			receiveBytes(buffer, 1000);
		}
		catch (IOException | InterruptedException e)
		{
			bReceived = false;
		}
		
		if(bReceived)
		{
			byte[] pingOutputBytes = getResponse(buffer);
			
			if(pingOutputBytes != null)
			{
				bRet = true;
				
				// Any difference in length or content makes the ping fail, even when the reply
				// parsed correctly.
				if(!Arrays.equals(pingOutputBytes, pingInputBytes))
				{
					Log.d(TAG, "Ping response is NOT equal to one sent before");
					bRet = false;
				}
			}
			else
			{
				Log.d(TAG, "Ping response format incorrect");
			}
		}
		else
		{
			Log.d(TAG, "Could not get ping response");
		}
		
		return bRet;
	}
}
