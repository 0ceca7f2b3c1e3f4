/*
 * Requests the device name and decodes the reply into a String. getDeviceNameFromDevice runs the
 * shared exchange, readBytes stores the decoded reply in deviceName, and the method then wraps
 * that field, so the value is only meaningful after a successful exchange.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class NameCommand extends Command
{
	
	/**
	 * Keeps the last decoded name; a failed exchange leaves the previous value in place.
	 */
	private String deviceName;
	
	NameCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	CommandOutput<String> getDeviceNameFromDevice()
	{
		if(executeCommand(null, CommandEnum.GET_NAME))
		{
			return new CommandOutput<>(true, this.deviceName);
		}
		else
		{
			return new CommandOutput<>();
		}
	}

	@Override
	protected boolean readBytes()
	{
		int bufferSize = 3000;
		byte[] buffer = new byte[bufferSize];
		// Starts false so that an unparsable reply is reported as failure without a separate
		// branch.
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
			byte[] response = getResponse(buffer);
			
			if(response != null)
			{
				// The whole reply body becomes the name, decoded with the platform default
				// charset.
				deviceName = new String(response);
				bRet = true;
			}
		}
		else
		{
			bRet = false;
		}
		
		return bRet;
	}
}
