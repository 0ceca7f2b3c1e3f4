package com.velnelin.laserexaminerlib.core;

/**
 * Result of a command: a failed command carries no value, so getValue() is null.
 */
class CommandOutput<T>
{
	private final boolean success;
	private final T value;

	CommandOutput()
	{
		this(false, null);
	}

	CommandOutput(boolean success, T value)
	{
		this.success = success;
		this.value = value;
	}

	boolean isSuccess()
	{
		return success;
	}

	T getValue()
	{
		return success ? value : null;
	}
}
