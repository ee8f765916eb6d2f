package com.belretra.lrpp3.client;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>HttpClientConfiguration</code> class
 * the service to call and how the handlers call it
 */
public class HttpClientConfiguration 
{
	/**
	 * service url (http://host:port/path or https://...)
	 */
	private String serviceUrl;
	
	/**
	 * service interface
	 */
	private Class serviceInterface;
	
	/**
	 * timeout of every method (ms, 0: none)
	 */
	private int classTimeout = 0;
	
	/**
	 * method name to its timeout (ms)
	 */
	private Map methodTimeouts = new HashMap();
	
	/**
	 * sent as Lrpp-Identity
	 */
	private String identity;
	
	/**
	 * secure method
	 */
	private int secureMethod = 0;
	
	/**
	 * class name of a <code>java.security.Provider</code>
	 */
	private String secureProvider;
	
	/**
	 * debug enabled
	 */
	private boolean debugEnabled = false;
	
	/**
	 * trace of the current call
	 */
	private StringBuffer debugBuffer = new StringBuffer();

	/**
	 * <code>HttpClientConfiguration</code> constructor
	 * @param serviceUrl <code>String</code>
	 * @param serviceInterface <code>Class</code>
	 */
	public HttpClientConfiguration(String serviceUrl, Class serviceInterface)
	{
		this.serviceUrl = serviceUrl;
		this.serviceInterface = serviceInterface;
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}
	
	public Class getServiceInterface() {
		return serviceInterface;
	}
	
	/**
	 * @return <code>boolean</code> true when the protocol of the service url is https
	 */
	public boolean isSSL() {
		int pos = serviceUrl.indexOf(":");
		return pos != -1 && serviceUrl.substring(0, pos).equalsIgnoreCase("https");
	}
	
	public int getClassTimeout() {
		return classTimeout;
	}
	
	public void setClassTimeout(int classTimeout) {
		this.classTimeout = classTimeout;
	}
	
	/**
	 * @param methodName <code>String</code>
	 * @return <code>Integer</code> the method's timeout, null when none is set
	 */
	public Integer getMethodTimeout(String methodName) {
		// Null means no timeout is set for this method name, so the class timeout applies.
		return (Integer) methodTimeouts.get(methodName);
	}
	
	public void setMethodTimeout(String methodName, int timeout) {
		// A later call for the same name replaces the earlier timeout.
		methodTimeouts.put(methodName, Integer.valueOf(timeout));
	}
	
	public String getIdentity() {
		return identity;
	}
	
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	
	public int getSecureMethod() {
		return secureMethod;
	}
	
	public void setSecureMethod(int secureMethod) {
		this.secureMethod = secureMethod;
	}
	
	public String getSecureProvider() {
		return secureProvider;
	}
	
	/**
	 * A class name that cannot be loaded makes each call fail with an LrppException carrying code
	 * 10211001.
	 */
	public void setSecureProvider(String secureProvider) {
		this.secureProvider = secureProvider;
	}
	
	public boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}
	
	/**
	 * add a line to the current call's trace
	 * @param message <code>String</code>
	 */
	public void debug(String message) {
		debugBuffer.append(message).append("\r\n");
	}
	
	/**
	 * write the trace out in one piece, and empty it
	 */
	public void debugFlush() {
		// The trace is printed in one call, then emptied, so the next call's trace starts fresh.
		System.out.print(debugBuffer.toString());
		System.out.flush();
		debugBuffer.setLength(0);
	}
}
