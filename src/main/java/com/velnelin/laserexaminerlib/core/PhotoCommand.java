/*
 * Drives the photo request, readiness check, shoot and chunked download commands and keeps the
 * state that readBytes fills while parsing each reply. Each public method sets up fields, calls
 * executeCommand, and then reads back what readBytes and managePhotoBytes stored: isPhotoReady for
 * the readiness check, and photoSize, receivedBytes and photoBytes for downloads.
 * startPhotoDownload must come before continuePhotoDownload because isFirstBlock selects the
 * header layout that managePhotoBytes expects.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class PhotoCommand extends Command
{
	private static final  String TAG = PhotoCommand.class.getSimpleName();
	
	/**
	 * Total photo size announced in the first download block; later blocks do not change it.
	 */
	private int photoSize;
	private byte[] photoBytes;

	private boolean isFirstBlock;
	private int receivedBytes = 0;
	/**
	 * The raw first byte of the readiness reply, left at 0 if the reply was empty or failed.
	 */
	private int isPhotoReady = 0;
	/**
	 * Compared with the first byte of the first download block to match the reply to the photo
	 * that was requested.
	 */
	private int token; // Set Photo command token;
	
	PhotoCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	boolean setPhoto(final byte token, final AcquisitionMode acquisitionMode, final WearType wearType)
	{
		// The request frame is four bytes: token, acquisition mode, wear-type offset and wear-type
		// height.
		this.token = token;
		byte[] bytes = new byte[4];
		bytes[0] = token;
		bytes[1] = acquisitionMode.getValue();
		bytes[2] = wearType.getOffset();
		bytes[3] = wearType.getHeight();
		
		return executeCommand(bytes, CommandEnum.SET_PHOTO);
	}
	
	CommandOutput<Integer> checkPhotoIsReady()
	{
		// Cleared first so a failed or empty reply cannot report a readiness value from an earlier
		// check.
		isPhotoReady = 0;
		if (executeCommand(null, CommandEnum.PHOTO_IS_READY))
		{
			return new CommandOutput<>(true, isPhotoReady);
		}
		else
		{
			return new CommandOutput<>();
		}
	}
	
	CommandOutput<PhotoDownloadResult> startPhotoDownload()
	{
		isFirstBlock = true;
		photoBytes = new byte[0];
		photoSize = 0;
		receivedBytes = 0;
		
		byte[] bytes = new byte[4];
		// The first download request asks for the block at address 0.
		CommunicationUtils.write32(bytes, 0, 0);
		
		if (executeCommand(bytes, CommandEnum.DOWNLOAD_PHOTO))
		{
			PhotoDownloadResult result = PhotoDownloadResult.createFirstResult(this.photoSize,
																			   this.receivedBytes, 
																			   this.photoBytes);
			
			// The bytes have already been handed to the result, so the field is replaced to keep
			// the next block from appending to them.
			this.photoBytes = new byte[0];
			return new CommandOutput<>(true, result);
		}
		else
		{
			return new CommandOutput<>();
		}
	}

	CommandOutput<PhotoDownloadResult> continuePhotoDownload(final int lastReceivedAddress)
	{
		isFirstBlock = false;
		
		byte[] bytes = new byte[4];
		// Requests the block starting at the address the caller has tracked, normally the running
		// count of bytes received so far.
		CommunicationUtils.write32(bytes, 0, lastReceivedAddress);
		
		if (executeCommand(bytes, CommandEnum.DOWNLOAD_PHOTO))
		{
			PhotoDownloadResult result = PhotoDownloadResult.createInProgressResult(this.receivedBytes, 
																					this.photoBytes);
			
			this.photoBytes = new byte[0];
			return new CommandOutput<>(true, result);
		}
		else
		{
			return new CommandOutput<>();
		}
	}
	
	boolean shootPhoto()
	{
		return executeCommand(null, CommandEnum.SHOOT_PHOTO);
	}

	@Override
	protected boolean readBytes()
	{
		// Sized far above the other commands because one download block is read into this buffer
		// in a single receive.
		int bufferSize = 200000;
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
			byte[] response = getResponse(buffer);
			
			if (response != null)
			{
				if (command == CommandEnum.PHOTO_IS_READY)
				{
					if (response.length > 0)
					{
						// Stored as a signed byte value; PhotoManager reads 1 as ready and 2 as a
						// USB cable being plugged.
						this.isPhotoReady = response[0];
						bRet = true;
					}
				}
				else if (command == CommandEnum.DOWNLOAD_PHOTO)
				{
					bRet = managePhotoBytes(response);
				}
				else if (command == CommandEnum.SET_PHOTO)
				{
					bRet = true;
				}
				else
				{
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * First block layout: token byte, 4-byte photo size at offset 1, 4-byte received count at
	 * offset 5, then data from offset 9, so a 509-byte block carries 500 data bytes. Later blocks
	 * carry only a 4-byte count followed by data. An empty block in either layout counts as valid
	 * with no data, which is how the end of a download is signalled; any other short block, or a
	 * first block with the wrong token, fails.
	 */
	private boolean managePhotoBytes(byte[] newReceivedBytes)
	{
		boolean bytesCorrect = false;
		if(isFirstBlock)
		{
			if(newReceivedBytes.length >= 9)
			{
				if(this.token == newReceivedBytes[0])
				{
					this.photoSize = CommunicationUtils.read32(newReceivedBytes, 1);
					this.receivedBytes = CommunicationUtils.read32(newReceivedBytes, 5);
					this.photoBytes = Arrays.copyOfRange(newReceivedBytes, 9, newReceivedBytes.length);
					bytesCorrect =  true;
				}
				else
				{
					bytesCorrect =  false;
				}
			}
			else if(newReceivedBytes.length == 0) // Empty response: no photo data
			{
				this.receivedBytes = 0;
				this.photoBytes = new byte[0];
				bytesCorrect = true;
			}
			else
			{
				bytesCorrect =  false;
			}
		}
		else
		{
			if(newReceivedBytes.length >= 4)
			{
				this.receivedBytes = CommunicationUtils.read32(newReceivedBytes, 0);
				this.photoBytes = Arrays.copyOfRange(newReceivedBytes, 4, newReceivedBytes.length);
				bytesCorrect = true;
			}
			else if(newReceivedBytes.length == 0) // Empty response: no photo data
			{
				this.receivedBytes = 0;
				this.photoBytes = new byte[0];
				bytesCorrect = true;
			}
			else
			{
				bytesCorrect = false;
			}
		}
		
		return bytesCorrect;
	}
}
