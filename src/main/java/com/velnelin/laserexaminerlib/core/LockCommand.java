/*
 * Sends lock, unlock and unlock-status requests to the device through the shared Command exchange
 * and interprets each reply in readBytes. The public methods call executeCommand, which leaves the
 * requested command in the inherited command field and lets readBytes record the unlock state in
 * isUnlocked. The calling method then reads isUnlocked back into a CommandOutput, so the field
 * must be set by readBytes before that return.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class LockCommand extends Command
{
	/**
	 * Shared between the request methods and readBytes; it holds the state from the last reply,
	 * not a live device state.
	 */
	private boolean isUnlocked = true;
	
	LockCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	CommandOutput<Boolean> getUnlockStatus()
	{
		if(executeCommand(null, CommandEnum.GET_UNLOCK_STATUS))
		{
			return new CommandOutput<>(true, isUnlocked);
		}
		else
		{
			return new CommandOutput<>();
		}
	}
	
	CommandOutput<Boolean> unLockDevice(final String unlockCode, final boolean focusVersionRequest)
	{
		// Reset before sending so a stale false from an earlier reply cannot leak into this
		// result; readBytes overwrites it on every unlock reply.
		isUnlocked = true;
		byte[] deviceUnlockCode = new byte[unlockCode.length()];

		for (int i = 0; i < unlockCode.length(); i++)
		{
			// Each character becomes one byte through Character.getNumericValue, so "1234" gives
			// bytes 1, 2, 3, 4; a character with no numeric value yields a negative result and the
			// method returns null instead of a CommandOutput.
			int currentDigit = Character.getNumericValue(unlockCode.charAt(i));
			if(currentDigit < 0) // ASCII code not correct
				return null;
			else
				deviceUnlockCode[i] = (byte) currentDigit;
		}

		// The frame is the converted code plus one trailing flag byte: 0x00 when a focus version
		// is requested, 0x01 otherwise, so a four-character code sends five bytes.
		byte[] bytes = new byte[unlockCode.length() + 1];
		System.arraycopy(deviceUnlockCode, 0, bytes, 0, unlockCode.length());

		if (focusVersionRequest)
			bytes[unlockCode.length()] = 0x00;
		else
			bytes[unlockCode.length()] = 0x01;

		if(executeCommand(bytes, CommandEnum.UNLOCK_DEVICE))
		{
			return new CommandOutput<>(true, isUnlocked);
		}
		else
		{
			return new CommandOutput<>();
		}
	}
	
	boolean lockDevice()
	{
		return executeCommand(null, CommandEnum.LOCK_DEVICE);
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
		
		if(bReceived)
		{
			// A null response means the reply could not be parsed, which counts as failure for
			// every command except unlock.
			byte[] response = getResponse(buffer);
			
			if(response != null)
			{
				if(command == CommandEnum.GET_UNLOCK_STATUS)
				{
					bRet = false;

					// Only 0x01 and 0x00 are accepted as status bytes; an empty reply or any other
					// value makes the status request fail.
					if (response.length > 0)
					{
						if (response[0] == 0x01)
						{
							isUnlocked = true;
							bRet = true;
						}
						else if (response[0] == 0x00)
						{
							isUnlocked = false;
							bRet = true;
						}
					}
				}
				else if (command == CommandEnum.UNLOCK_DEVICE)
				{
					bRet = true;
					isUnlocked = true;
				}
				else if (command == CommandEnum.LOCK_DEVICE)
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
				// For unlock, an unparsable reply still counts as a completed exchange but marks
				// the device as locked, so unLockDevice returns a successful output carrying
				// false.
				if (command == CommandEnum.UNLOCK_DEVICE)
				{
					bRet = true;
					isUnlocked = false;
				}
				else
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
