package com;

/**
 * Checked exception carrying only a message; consume takes a byte and does nothing.
 */
public class LoaderException extends Exception
{
	public LoaderException(String message)
	{
		super(message);
	}
	
	public static void consume(byte what)
	{
	}
}
