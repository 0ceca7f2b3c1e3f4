package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets the laser power in percent (one payload byte). Any accepted reply counts as set.
 */
class LaserPowerCommand extends Command
{
	LaserPowerCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	boolean setLaserPower(int percent)
	{
		byte[] bytes = new byte[1];
		bytes[0] = (byte) percent;
		return executeCommand(bytes, CommandEnum.SET_LASER_POWER);
	}

	@Override
	protected boolean readBytes()
	{
		byte[] buffer = new byte[3000];
		try
		{
			receiveBytes(buffer, 1000);
		}
		catch (IOException | InterruptedException e)
		{
			return false;
		}
		return getResponse(buffer) != null;
	}
}
