/*
 * Downloads the calibration XML from the device as a String and uploads a new one as raw bytes,
 * both through the shared Command exchange. For downloads, readBytes checks the declared length
 * against the reply size before storing the text in xmlFileDownloaded, which
 * getCalibrationFileString then returns. Uploads succeed when any reply parses, and their reply
 * body is not read.
 */
package com.velnelin.laserexaminerlib.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class TabCommand extends Command
{
	private final static String TAG = TabCommand.class.getSimpleName();

	/**
	 * Keeps the last downloaded XML; a failed download leaves the previous value in place.
	 */
	private String xmlFileDownloaded;

	CommandOutput<String> getCalibrationFileString()
	{
		if (executeCommand(null, CommandEnum.DOWNLOAD_TAB_XML))
		{
			return new CommandOutput<>(true, xmlFileDownloaded);
		}
		else
		{
			return new CommandOutput<>();
		}
	}

	boolean uploadCalibrationFile(byte[] xmlFileBytes)
	{
		return executeCommand(xmlFileBytes, CommandEnum.UPLOAD_TAB_XML);
	}

	TabCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	/**
	 * The same debug message is logged whichever command failed to send.
	 */
	@Override
	protected boolean writeBytes(byte[] bytes)
	{
		if (super.writeBytes(bytes))
		{
			return true;
		}
		else
		{
			Log.d(TAG, "Could not send download_tab_xml request");
			return false;
		}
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
			byte[] response = getResponse(buffer);

			if (response != null)
			{
				bRet = true;

				if (command == CommandEnum.DOWNLOAD_TAB_XML)
				{
					// Replies shorter than 10 bytes are rejected: the 9 header bytes plus at least
					// one more byte are required.
					if (response.length < 10)
					{
						bRet = false;
					}
					else
					{
						// The 4-byte XML length is read at offset 1, and the text starts at offset
						// 9; byte 0 is not checked.
						int xmlLength = CommunicationUtils.read32(response, 1);
						// Rejects a negative length and any length running past the reply.
						// Example: a 109-byte reply allows at most 100 bytes, which are copied
						// from 9 to 109.
						if (xmlLength < 0 || xmlLength > response.length - 9)
						{
							bRet = false;
						}
						else
						{
							// The text is decoded with the platform default charset.
							xmlFileDownloaded = new String(Arrays.copyOfRange(response, 9, 9+xmlLength));
						}
					}
				}
				else if (command == CommandEnum.UPLOAD_TAB_XML)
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
		}
		else
		{
			bRet = false;
		}

		return bRet;
	}
}
