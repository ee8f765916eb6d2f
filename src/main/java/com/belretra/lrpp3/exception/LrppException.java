package com.belretra.lrpp3.exception;

/**
 * <code>LrppException</code> class
 * The message holds the code: "[RPP] [code] message".
 * Unchecked, so that it reaches the caller of any service interface's proxy as itself.
 */
public class LrppException extends RuntimeException
{
	/**
	 * <code>LrppException</code> constructor
	 * @param message <code>String</code>
	 */
	public LrppException(String message)
	{
		// Callers find the code as "[code]" inside the message, so keep the bracketed form.
		super(message);
	}
}
