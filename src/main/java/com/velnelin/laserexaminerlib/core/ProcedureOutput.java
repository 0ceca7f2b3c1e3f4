/*
 * Lists the possible outcomes of a library procedure.
 */
package com.velnelin.laserexaminerlib.core;

public enum ProcedureOutput
{
	OK,
	BLUETOOTH_ERROR,
	USB_LINKED,
	NETWORK_ERROR,
	PHOTO_INVALID,
	PROCEDURE_STOPPED
}
