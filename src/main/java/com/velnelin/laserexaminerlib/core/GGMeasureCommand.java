/*
 * Sends GG_MEAS and turns the first four reply bytes into a charge percentage, which
 * getChargePercentFromDevice returns in a successful CommandOutput, or an empty one when the
 * exchange fails.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the battery gas gauge. Reply: [0..3] state of charge in tenths of a percent, so 875 is
 * 87.5%.
 */
class GGMeasureCommand extends Command
{
	private float chargePercent;

	GGMeasureCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	CommandOutput<Float> getChargePercentFromDevice()
	{
		if (executeCommand(null, CommandEnum.GG_MEAS))
		{
			return new CommandOutput<>(true, chargePercent);
		}
		return new CommandOutput<>();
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
		byte[] response = getResponse(buffer);
		// A reply shorter than four bytes fails the command instead of reading past the array.
		if (response == null || response.length < 4)
		{
			return false;
		}
		// Little-endian int divided by 10f: bytes 0x6B 0x03 0x00 0x00 give 875, so 87.5.
		chargePercent = CommunicationUtils.read32(response, 0) / 10f;
		return true;
	}
}
