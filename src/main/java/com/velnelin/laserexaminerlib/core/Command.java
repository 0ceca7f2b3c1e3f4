package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One request and its reply on the instrument's streams. Both go in the same frame:
 * [0] 0xA5, [1] 0x5A header; [2] command code ({@link CommandEnum}); [3..6] payload length
 * (32-bit little-endian); [7..] payload; last byte the checksum, the XOR of bytes [2] to the end
 * of the payload. Subclasses send with executeCommand and parse the payload in readBytes.
 */
abstract class Command
{
	static final byte HEADER_0 = (byte) 0xA5;
	static final byte HEADER_1 = (byte) 0x5A;
	static final int PAYLOAD_OFFSET = 7;

	private final InputStream inputStream;
	private final OutputStream outputStream;

	/**
	 * The command being executed; readBytes checks the reply against it.
	 */
	protected CommandEnum command;

	Command(InputStream inputStream, OutputStream outputStream)
	{
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	/**
	 * Sends the frame of the command with the given payload (null for none) and reads the reply.
	 */
	protected boolean executeCommand(byte[] params, CommandEnum command)
	{
		this.command = command;
		byte[] payload = params != null ? params : new byte[0];
		byte[] frame = new byte[PAYLOAD_OFFSET + payload.length + 1];
		frame[0] = HEADER_0;
		frame[1] = HEADER_1;
		frame[2] = command.getCode();
		CommunicationUtils.write32(frame, 3, payload.length);
		System.arraycopy(payload, 0, frame, PAYLOAD_OFFSET, payload.length);
		frame[frame.length - 1] = checksum(frame, 2, frame.length - 1);

		return writeBytes(frame) && readBytes();
	}

	protected boolean writeBytes(byte[] bytes)
	{
		try
		{
			outputStream.write(bytes);
			outputStream.flush();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads the reply, normally with receiveBytes and getResponse, and keeps what it carries.
	 */
	protected abstract boolean readBytes();

	/**
	 * Reads one frame into buffer. Throws IOException when no frame starts within timeoutMs. Bytes of a
	 * frame longer than the buffer are read and dropped, so getResponse rejects it.
	 */
	protected void receiveBytes(byte[] buffer, int timeoutMs) throws IOException, InterruptedException
	{
		Arrays.fill(buffer, (byte) 0);
		int expected = PAYLOAD_OFFSET + 1;
		int received = 0;
		long deadline = System.currentTimeMillis() + timeoutMs;

		while (received < expected)
		{
			// Waits for the start of a frame with the timeout; the rest of a started frame is read
			// with blocking reads.
			if (received == 0 && inputStream.available() <= 0)
			{
				if (System.currentTimeMillis() > deadline)
				{
					throw new IOException("No reply from the device");
				}
				Thread.sleep(5);
				continue;
			}
			int value = inputStream.read();
			if (value < 0)
			{
				throw new IOException("Device stream closed");
			}
			// Bytes before a header are skipped.
			if ((received == 0 && value != (HEADER_0 & 0xFF)) || (received == 1 && value != (HEADER_1 & 0xFF)))
			{
				received = 0;
				continue;
			}
			if (received < buffer.length)
			{
				buffer[received] = (byte) value;
			}
			received++;
			if (received == PAYLOAD_OFFSET)
			{
				expected = PAYLOAD_OFFSET + CommunicationUtils.read32(buffer, 3) + 1;
			}
		}
	}

	/**
	 * Payload of the frame in buffer, or null when the header, the command code, the length or the
	 * checksum is wrong (a NACK reply gives null).
	 */
	protected byte[] getResponse(byte[] buffer)
	{
		if (buffer.length < PAYLOAD_OFFSET + 1 || buffer[0] != HEADER_0 || buffer[1] != HEADER_1
				|| command == null || buffer[2] != command.getCode())
		{
			return null;
		}
		int length = CommunicationUtils.read32(buffer, 3);
		if (length < 0 || length > buffer.length - PAYLOAD_OFFSET - 1)
		{
			return null;
		}
		int end = PAYLOAD_OFFSET + length;
		if (buffer[end] != checksum(buffer, 2, end))
		{
			return null;
		}
		return Arrays.copyOfRange(buffer, PAYLOAD_OFFSET, end);
	}

	private static byte checksum(byte[] bytes, int from, int to)
	{
		byte sum = 0;
		for (int i = from; i < to; i++)
		{
			sum ^= bytes[i];
		}
		return sum;
	}
}
