package com;

/**
 * Checked exception with the four standard constructors. It also holds a static String array with
 * public accessors; the array starts as null, and the static block allocates two elements only
 * when getTable already returns non-null.
 */
public class ProcessException extends Exception
{
	private static String[] table;
	
	static
	{
		if (getTable() != null)
		{
			setTable(new String[2]);
		}
	}
	
	public ProcessException()
	{
		super();
	}
	
	public ProcessException(String message)
	{
		super(message);
	}
	
	public ProcessException(Throwable cause)
	{
		super(cause);
	}
	
	public ProcessException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public static void setTable(String[] table) {
		ProcessException.table = table;
	}
	
	public static String[] getTable() {
		return table;
	}
}
