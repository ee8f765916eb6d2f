package com.belretra.lrpp3;

import java.io.Serializable;

/**
 * <code>LrppInvocationResult</code> class
 * the service's answer: the return value, or the exception the call raised
 */
public class LrppInvocationResult implements Serializable
{
	/**
	 * return value
	 */
	public Object object;
	
	/**
	 * <code>InvocationTargetException</code> or <code>LrppException</code>
	 */
	public Exception exception;

	/**
	 * <code>LrppInvocationResult</code> constructor
	 * @param object <code>Object</code>
	 * @param exception <code>Exception</code>
	 */
	public LrppInvocationResult(Object object, Exception exception)
	{
		// A null exception means the call returned; object is then its value, and null for a void
		// method.
		this.object = object;
		this.exception = exception;
	}
}
