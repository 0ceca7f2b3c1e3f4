/*
 * Static helpers for protocol frames: read32 and write32 convert between an int and four
 * little-endian bytes at an offset, and concatenateByteArrays joins two arrays into a new one.
 */
package com.velnelin.laserexaminerlib.core;

/**
 * Byte helpers of the instrument protocol. Multi-byte values are little-endian.
 */
final class CommunicationUtils
{
	private CommunicationUtils()
	{
	}

	static int read32(byte[] bytes, int offset)
	{
		// Masking each byte with 0xFF stops sign extension; bytes 0x34 0x12 0x00 0x00 give 0x1234.
		return (bytes[offset] & 0xFF)
				| (bytes[offset + 1] & 0xFF) << 8
				| (bytes[offset + 2] & 0xFF) << 16
				| (bytes[offset + 3] & 0xFF) << 24;
	}

	static void write32(byte[] bytes, int offset, int value)
	{
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
		bytes[offset + 2] = (byte) (value >> 16);
		bytes[offset + 3] = (byte) (value >> 24);
	}

	static byte[] concatenateByteArrays(byte[] first, byte[] second)
	{
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
