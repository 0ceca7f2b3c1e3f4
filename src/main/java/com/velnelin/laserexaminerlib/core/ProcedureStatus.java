/*
 * Lists the states a library procedure can be in.
 */
package com.velnelin.laserexaminerlib.core;

public enum ProcedureStatus
{
	READY,
	IN_PROGRESS,
	STOP_IN_PROGRESS
}
