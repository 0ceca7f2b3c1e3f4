package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the instrument signal the outcome of a measurement: one payload byte, 1 for success and 0
 * for failure. Any accepted reply counts as sent.
 */
class FeedbackMeas extends Command
{
	/**
	 * The first firmware that knows FEEDBACK_MEAS.
	 */
	static final FirmwareVersion minFirmwareVersion = new FirmwareVersion(1, 1042);

	FeedbackMeas(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	boolean sendFeedback(boolean success)
	{
		return executeCommand(new byte[] {(byte) (success ? 1 : 0)}, CommandEnum.FEEDBACK_MEAS);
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
