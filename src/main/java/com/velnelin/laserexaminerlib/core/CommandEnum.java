package com.velnelin.laserexaminerlib.core;

/**
 * Command codes of the instrument protocol (byte [2] of a frame, see {@link Command}). A reply
 * carries the code of its request; NACK is the instrument's answer to a request it refuses.
 */
enum CommandEnum
{
	PING(0x01),
	GET_NAME(0x02),
	GET_FW_APP(0x03),
	GET_UNLOCK_STATUS(0x04),
	UNLOCK_DEVICE(0x05),
	LOCK_DEVICE(0x06),
	GET_USB(0x07),
	GET_AUTO_OFF(0x08),
	GG_MEAS(0x09),
	SET_CAM(0x10),
	SET_MODE_MEAS(0x11),
	SET_LASER_POWER(0x12),
	SET_PHOTO(0x13),
	SHOOT_PHOTO(0x14),
	PHOTO_IS_READY(0x15),
	DOWNLOAD_PHOTO(0x16),
	DOWNLOAD_TAB_XML(0x17),
	UPLOAD_TAB_XML(0x18),
	FEEDBACK_MEAS(0x19),
	FW_UPLOAD_START(0x20),
	FW_UPLOAD_BLOCK(0x21),
	FW_UPLOAD_END(0x22),
	RESET_RUN(0x23),
	NACK(0x7F);

	private final byte code;

	CommandEnum(int code)
	{
		this.code = (byte) code;
	}

	byte getCode()
	{
		return code;
	}
}
