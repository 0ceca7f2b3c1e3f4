package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Reads the application firmware version and uploads a new firmware image: FW_UPLOAD_START with
 * the image size, FW_UPLOAD_BLOCK with a 32-bit address and the block bytes, FW_UPLOAD_END with
 * the CRC-32 of the whole image. Upload replies carry one byte, 1 when the instrument accepted.
 */
class FirmwareCommand extends Command
{
	static final int BLOCK_SIZE = 1024;

	private FirmwareVersion firmwareVersion;
	private boolean accepted;

	FirmwareCommand(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream, outputStream);
	}

	CommandOutput<FirmwareVersion> getFirmwareApp()
	{
		if (executeCommand(null, CommandEnum.GET_FW_APP))
		{
			return new CommandOutput<>(true, firmwareVersion);
		}
		return new CommandOutput<>();
	}

	boolean startUpload(int size)
	{
		byte[] bytes = new byte[4];
		CommunicationUtils.write32(bytes, 0, size);
		return executeCommand(bytes, CommandEnum.FW_UPLOAD_START) && accepted;
	}

	boolean uploadBlock(byte[] image, int address)
	{
		int length = Math.min(BLOCK_SIZE, image.length - address);
		byte[] bytes = new byte[4 + length];
		CommunicationUtils.write32(bytes, 0, address);
		System.arraycopy(image, address, bytes, 4, length);
		return executeCommand(bytes, CommandEnum.FW_UPLOAD_BLOCK) && accepted;
	}

	boolean endUpload(byte[] image)
	{
		CRC32 crc = new CRC32();
		crc.update(image);
		byte[] bytes = new byte[4];
		CommunicationUtils.write32(bytes, 0, (int) crc.getValue());
		return executeCommand(bytes, CommandEnum.FW_UPLOAD_END) && accepted;
	}

	/**
	 * GET_FW_APP reply: [0..3] major, [4..7] minor.
	 */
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
		if (response == null)
		{
			return false;
		}
		if (command == CommandEnum.GET_FW_APP)
		{
			if (response.length < 8)
			{
				return false;
			}
			firmwareVersion = new FirmwareVersion(CommunicationUtils.read32(response, 0), CommunicationUtils.read32(response, 4));
			return true;
		}
		accepted = response.length > 0 && response[0] == 1;
		return true;
	}
}
