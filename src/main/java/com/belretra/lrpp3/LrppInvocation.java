package com.belretra.lrpp3;

import java.io.Serializable;

/**
 * <code>LrppInvocation</code> class
 * the remote method call that the client sends to the service
 */
public class LrppInvocation implements Serializable
{
	/**
	 * method name
	 */
	public String methodName;
	
	/**
	 * method parameter types
	 */
	public Class[] parameterTypes;
	
	/**
	 * method arguments
	 */
	public Object[] arguments;
	
	/**
	 * secure method
	 */
	public int secureMethod;

	/**
	 * <code>LrppInvocation</code> constructor
	 * @param methodName <code>String</code>
	 * @param parameterTypes <code>Class[]</code>
	 * @param arguments <code>Object[]</code>
	 * @param secureMethod <code>int</code>
	 */
	public LrppInvocation(String methodName, Class[] parameterTypes, Object[] arguments, int secureMethod)
	{
		// The arrays are kept as given, not copied. Every argument must be Serializable, or the
		// invocation cannot be written.
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
		this.arguments = arguments;
		this.secureMethod = secureMethod;
	}
}
