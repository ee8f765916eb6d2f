/*
 * Sends a method call on a service interface to a remote endpoint as a Java-serialized object
 * inside a hand-built HTTP/1.1 request over a plain socket, then reads the reply and turns it back
 * into a return value or a thrown LrppException. The synchronized invoke runs a fixed sequence:
 * initInvoke parses the configured URL and timeout into fields, connect opens the socket and its
 * streams, sendRequest writes headers and body, recvHeader parses the status line and sets the
 * chunked flag that recvData relies on, and getObject deserializes the body. Each step passes its
 * results to the next through instance fields, so only one call runs at a time and the connection
 * fields are cleared when it ends.
 */
package com.belretra.lrpp3.client.http;

import com.belretra.lrpp3.LrppInvocation;
import com.belretra.lrpp3.LrppInvocationResult;
import com.belretra.lrpp3.client.HttpClientConfiguration;
import com.belretra.lrpp3.exception.LrppException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <code>HttpClientHandler</code> class
 * @see java.lang.reflect.InvocationHandler
 */
public class HttpClientHandler implements InvocationHandler 
{
	/**
	 * port
	 */
	protected int port = 80;
	
	/**
	 * host
	 */
	protected String host = "";
	
	/**
	 * path
	 */
	protected String path = "";
		
	/**
	 * transfer protocol
	 */
	protected String protocol = "";
	
	/**
	 * socket
	 */
	protected Socket socket = null;
	
	/**
	 * Stream Output
	 */
	protected OutputStream os = null;
	
	/**
	 * Stream Input
	 */
	protected InputStream is = null;
	
	/**
	 * http timeout
	 */
	protected int timeout = 0;
	
	/**
	 * receive http contentType
	 */
	protected String contentType = "";
	
	/**
	 * receive http isChunkedTransferType
	 */
	protected boolean isChunkedTransferType = false;
	
	/**
	 * receive http isResponseOk
	 */
	protected boolean isResponseOk = false;
	
	/**
	 * receive http version
	 */
	protected String version = "";
	
	/**
	 * receive http status
	 */
	protected String status = "";
	
	/**
	 * client configuration
	 */
	protected HttpClientConfiguration config = null;

	/**
	 * <code>HttpClientHandler</code> protected constructor
	 */
	protected HttpClientHandler() 
	{
		// Leaves config null, so a subclass using this constructor must set config before any
		// invoke call.
		;
	}
	
	/**
	 * <code>HttpClientHandler</code> constructor
	 * @param config <code>HttpClientConfiguration</code>
	 */
	public HttpClientHandler(HttpClientConfiguration config)
	{
		// The configuration supplies the service URL, interface, identity, per-class and
		// per-method timeouts, security flags and the debug output that every later step reads.
		this.config = config;
	}
	
	/**
	 * Lets a caller invoke by method name without a proxy: it looks up the method on the
	 * configured service interface by name and parameter types, so a wrong name or signature fails
	 * with NoSuchMethodException before any network work.
	 */
	public Object invoke(String methodName, Class[] parameterTypes, Object[] arguments) throws Throwable
	{
		Method method = config.getServiceInterface().getMethod(methodName, parameterTypes);
		// The proxy argument is never read by the reflective invoke, so passing null is enough.
		return invoke(null, method, arguments);
	}
	/**
	 * If an interface method has invoked with java proxy instance, 
	 * then the method will invoke a "invoke" method.
	 * 
	 * @param proxy java proxy instance
	 * @param method java reflect method
	 * @param arguments method arguments
	 * @return Object
	 * @throws Throwable
	 */
	public synchronized Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable
	{
		LrppInvocationResult lrppInvocationResult = null;
		
		// HTTPS is rejected up front, before any field is touched or a socket is opened.
		if (config.isSSL())
		{
			LrppException le = new LrppException("[RPP] [10214002] HTTPS 프로토콜을 사용할 수 없습니다. ");
			throw le;
		}
		
		// initialize
		initInvoke(method);
		
		// debug for invoke
		if (config.isDebugEnabled()) 
		{
			debugInvoke(method, arguments);
		}
		
		// Only LrppException is caught below. Any other throwable passes straight out, and the
		// debug log then shows a null result.
		try 
		{
			// connect
			connect();
			
			// debug for socket
			if (config.isDebugEnabled()) {
				debugSocket(socket);
			}
			// request
			String request = sendRequest(new LrppInvocation(method.getName(), method.getParameterTypes(), arguments, config.getSecureMethod()));
			
			// debug for request
			if (config.isDebugEnabled()) {
				debugRequestInfo(request);
			}
			
			// response: header 
			String header = recvHeader();
			
			// debug for response header
			if (config.isDebugEnabled()) {
				debugResponseHeader(header);
			}
			
			// response: data
			byte[] receive = recvData();
			
			// debug for response data
			if (config.isDebugEnabled()) {
				debugResponseData(receive);
			}
			// serialized object converting
			lrppInvocationResult = getObject(receive);

			// The remote return value travels in the result's object field. getObject has already
			// thrown if the server reported an exception.
			return lrppInvocationResult.object;
		} 
		catch (LrppException le) 
		{
			// for logging
			if (lrppInvocationResult == null)
				lrppInvocationResult = new LrppInvocationResult(null, le);
			else
				lrppInvocationResult.exception = le;
				
			throw le;
		} 
		finally 
		{
			// Close failures are swallowed so they cannot hide the real outcome of the call.
			try {
				if (os != null)
					os.close();
				
				if (is != null)
					is.close();
				
				if (socket != null)
					socket.close();
			} catch (Exception e) { }
			// Nulling the connection fields ensures the next invoke never reuses a closed socket
			// or stream.
			os = null;
			is = null;
			socket = null;
			
			// debug for invocation result
			if (config.isDebugEnabled()) 
			{
				debugInvocationResult(lrppInvocationResult);
			}
			
			// debug for flush
			if (config.isDebugEnabled()) 
			{
				config.debugFlush();
			}
		}
	}
	
	/**
	 * initialize <code>HttpClientHandler</code> before connecting
	 * @param method <code>Method</code>
	 */
	protected void initInvoke(Method method) 
	{
		// initialize
		String url = config.getServiceUrl();
		// The URL is split by hand. For the text after "://" reading h:8080/svc, host first
		// becomes "h:8080" and path "/svc", then the port split makes host "h" and port 8080.
		int pos = 0;
		int pos2 = 0;
		
		pos = url.indexOf(":");
		
		if (pos != -1) 
		{
			protocol = url.substring(0, pos);
			
			// Requires at least one character after the "://" that follows the scheme, so a bare
			// scheme with no host leaves host, path and port unchanged.
			if (url.length() > (pos + 3))
			{			
				pos2 = url.indexOf("/", pos + 3);
				
				if (pos2 != -1) {
					host = url.substring(pos + 3, pos2);
					path = url.substring(pos2);
				} else {
					host = url.substring(pos + 3);
				}
				
				pos2 = host.indexOf(":");
				
				if (pos2 != -1) {
					port = Integer.parseInt(host.substring(pos2 + 1));
					host = host.substring(0, pos2);
				} else {
					// Without an explicit port, the scheme picks the default: 80 for http, 443 for
					// https. Any other scheme leaves port at its current value.
					if (protocol.equalsIgnoreCase("http")) {
						port = 80;
					} else if (protocol.equalsIgnoreCase("https")) {
						port = 443;
					}
				}
			}
		}
		
		// An empty path is sent as "/" so the request line is still valid.
		if ("".equals(path))
		{
			path = "/";
		}
		
		// A per-method timeout overrides the class-wide one. The value goes to
		// Socket.setSoTimeout, where 0 means block forever on reads.
		if (config.getMethodTimeout(method.getName()) == null) {
			timeout = config.getClassTimeout();
		} else {
			timeout = config.getMethodTimeout(method.getName());
		}
	}
	
	/**
	 * connect to service
	 * @throws LrppException
	 */
	protected void connect() throws LrppException
	{
		try 
		{
			// The Socket constructor both resolves the host and connects. An unresolvable name
			// surfaces as UnknownHostException, and any other connect or stream failure as
			// IOException.
			socket = new Socket(host, port);
			// The read timeout applies to every later read on is, including the header and body
			// loops.
			socket.setSoTimeout(timeout);
			os = socket.getOutputStream();
			is = socket.getInputStream();
		} 
		catch (UnknownHostException ue) {
			LrppException le = new LrppException("[RPP] [10214004] 연결할 호스트가 없습니다.");
			throw le;
		}  
		catch (IOException ioe) 
		{
			LrppException le = new LrppException("[RPP] [10214006] 네트워크 스트림 생성이 실패하였습니다.");
			throw le;
		}
	}
	
	/**
	 * send request
	 * @param object <code>Object</code>
	 * @return <code>String</code> request string
	 * @throws LrppException
	 */
	protected String sendRequest(Object object) throws LrppException
	{
		// A non-null object is written as a POST whose body is the serialized object. A null
		// object sends a bodiless GET. invoke always passes a new LrppInvocation, so it always
		// takes the POST branch.
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		byte[] bytes = null;
		StringBuffer request = new StringBuffer();
		
		try 
		{
			if (object != null) 
			{
				baos = new ByteArrayOutputStream(1024);
				oos = new ObjectOutputStream(baos);
				oos.writeObject(object);
				oos.flush();
				bytes = baos.toByteArray();
				
				if ((config.getSecureMethod() & 1) == 1)
				{
				}
				
				if ((config.getSecureMethod() & 4) == 4)
				{
				}
				
				if ((config.getSecureMethod() & 4) == 4)
				{
				}
				
				// Content-Length is the exact serialized byte count, and "Connection: close" asks
				// the server to close after replying. recvData depends on that close when the
				// reply is not chunked.
				request.append("POST " + path + " HTTP/1.1\r\n");
				request.append("Host: " + host + ":" + port + "\r\n");
				request.append("Cookie: " + "\r\n");
				request.append("Connection: close\r\n");
				request.append("Lrpp-Identity: " + config.getIdentity() + "\r\n");
				request.append("Content-Type: application/x-lrpp-serialized-object\r\n");
				request.append("Content-Length: " + bytes.length + "\r\n\r\n");
				
				// The header text is encoded with the platform default charset before the raw
				// serialized bytes follow it on the same stream.
				os.write(request.toString().getBytes());
				os.write(bytes);
				os.flush();
				
				// The header text is returned only so invoke can log it. The body bytes are not
				// included.
				return request.toString();
			} 
			else 
			{
				request.append("GET " + path + " HTTP/1.1\r\n");
				request.append("Host: " + host + ":" + port + "\r\n");
				request.append("Cookie: " + "\r\n");
				request.append("Connection: close\r\n");
				request.append("Lrpp-Identity: " + config.getIdentity() + "\r\n");
				request.append("Content-Type: text/html; charset=UTF-8\r\n");
				request.append("Content-Length: 0" + "\r\n\r\n");
				
				os.write(request.toString().getBytes());
				os.flush();
				
				return request.toString();
			}
		}
		catch (IOException ioe) 
		{
			LrppException se = new LrppException("[RPP] [10214008] 네트워크 쓰기 스트림에 문제가 있습니다.");
			throw se;
		}
		finally 
		{
			try {
				if (baos != null)
					baos.close();
			
				if (oos != null)
					oos.close();
			} catch (IOException ie) {
				LrppException le = new LrppException("[RPP] [10214005] 네트워크 스트림에 문제가 있습니다.");
				throw le;
			}
		}
	}
	
	/**
	 * receive receive header
	 * @return <code>String</code>
	 * @throws LrppException
	 */
	protected String recvHeader() throws LrppException 
	{
		// Reads CRLF-terminated lines until the blank line that ends the headers. It keeps the raw
		// lines, terminators included, for logging, and sets the version, status, contentType and
		// chunked fields as it goes.
		String header = "";
		int headers = 0;
		
		try 
		{
			String line = "";
			
			while(true) 
			{
				line = readLine(is);
				
				header = header + line;
				
				// The first line is the status line. For "HTTP/1.1 200 OK", version becomes
				// "HTTP/1.1" and status becomes "200".
				if (headers == 0) 
				{
					headers++;
					// The chunked flag is reset for every response, so a value left from an
					// earlier call cannot leak into recvData.
					isChunkedTransferType = false;
					
					// version
					int index = 0;
					index = line.indexOf(" ");
					version = line.substring(0, index);
					
					// status
					String temp = line.substring(index + 1);
					index = temp.indexOf(" ");
					status = temp.substring(0, index);
					
					// isResponseOk is true only when the version contains "HTTP" and the status
					// text contains the character 2 anywhere.
					if(version.indexOf("HTTP") == -1 || status.indexOf("2") == -1) {
						isResponseOk = false;
					} else {
						isResponseOk = true;
					}
				} 
				else {

					// header
					int index = -1;
					// Header names are matched with startsWith and are case-sensitive. The value
					// is everything after the first colon, trimmed.
					index = line.indexOf(":");
					if(index != -1)
					{
						String key = line.substring(0, index);
						String value = line.substring(index+1);
						value = value.trim();
						if( key.startsWith("Content-Type") )
						{
							this.contentType = value;
						}
						else if (key.startsWith("Transfer-Encoding"))
						{
							if (value.equalsIgnoreCase("chunked"))
								isChunkedTransferType = true;
						}
					}
					
				}
				// readLine keeps the CR and LF, so the blank separator line arrives as exactly
				// "\r\n".
				if (line.equals("\r\n")) {
					break;
				}
			}
			return header;
		} 
		catch (LrppException le) {
			throw le;
		}
	}
	
	/**
	 * receive data
	 * @return <code>byte[]</code>
	 * @throws LrppException
	 */
	protected byte[] recvData() throws LrppException
	{
		ByteArrayOutputStream bout = null;
		
		try
		{
			byte[] buffer = new byte[1024];
			
			bout = new ByteArrayOutputStream();
			// A chunked body is a series of hex size lines, each followed by that many data bytes.
			// For example, "1a\r\n" announces 26 bytes.
			if(isChunkedTransferType)
			{
				while(true) {
					String line = readLine(is);
					// The CRLF that ends the previous chunk's data comes back as its own line, so
					// it is skipped to reach the next size line.
					if(line.equals("\r\n")){
						line = readLine(is);
					}
					int dataLength = 0;
					try
					{
						// The size is parsed in base 16 up to the CRLF. A line that is not plain
						// hex ends the body instead of failing the call.
						dataLength = Integer.parseInt( line.substring(0, line.indexOf("\r\n")), 16);
					}
					catch(NumberFormatException nfe)
					{
						break;
					}
					// A zero-size chunk marks the end of the body. Any trailer lines after it are
					// not read.
					if(dataLength == 0) {
						break;
					}
				
					int count = 0;
					while(count < dataLength)
					{
						int bufferSize = buffer.length;
						// Each read is capped at the bytes still owed for this chunk, so the next
						// size line is not consumed. A 3000-byte chunk is read as 1024, 1024 and
						// 952.
						if((count + bufferSize) > dataLength)
							bufferSize = dataLength - count;
						int tmpLength = is.read(buffer, 0, bufferSize);
						count += tmpLength;
						if(tmpLength == -1) {
							break;
						}
						bout.write(buffer, 0, tmpLength);
					}
				}
			}
			else
			{
				int tmpLength = 0;
				// Without chunking, the body runs until the server closes the connection.
				while((tmpLength = is.read(buffer, 0, buffer.length)) != -1)
				{
					bout.write(buffer, 0, tmpLength);
				}
			}
			
			return bout.toByteArray();
		}
		catch (LrppException le) {
			throw le;
		}
		catch (IOException ioe) {
			LrppException le = new LrppException("[RPP] [10214007] 네트워크 읽기 스트림에 문제가 있습니다.");
			throw le;
		}
		finally 
		{
			try {
				if (bout != null) 
					bout.close();
			} catch (Exception e) {
				LrppException le = new LrppException("[RPP] [10214005] 네트워크 스트림에 문제가 있습니다.");
				throw le;
			}
		}
	}
	
	/**
	 * convert object from stream
	 * @param bytes <code>byte[]</code>
	 * @return <code>LrppInvocationResult</code>
	 * @throws LrppException
	 */
	protected LrppInvocationResult getObject(byte[] bytes) throws LrppException
	{
		LrppInvocationResult lrppInvocationResult = null;
		ObjectInputStream ois 	= null;
		Object object = null;
		
		try 
		{
			// The reply must deserialize to a non-null LrppInvocationResult. A stream error, a
			// null object or a different type each gets its own LrppException.
			ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			object = ois.readObject();
		}
		catch (Exception e) {
			LrppException le = new LrppException("[RPP] [10214009] 수신 데이터의 정보가 부정확 합니다.");
			throw le;
		}
			
		if (object == null) {
			LrppException le = new LrppException("[RPP] [10214010] 수신 데이터의 정보가 없습니다.");
			throw le;
		}
		
		if (!(object instanceof LrppInvocationResult)) {
			LrppException le = new LrppException("[RPP] [10214011] 수신 데이터의 정보가 요청한 정보와 다릅니다.");
			throw le;
		}
		
		lrppInvocationResult = (LrppInvocationResult) object;
		
		if (lrppInvocationResult.exception != null) 
		{
			//java.lang.reflect.InvocationTargetException
			
			LrppException lrppException = null;
			
			// A server-side exception thrown by the invoked method arrives wrapped in
			// InvocationTargetException. If the wrapped cause is an LrppException it is rethrown
			// as is. Otherwise its text and stack are folded into a new LrppException's message.
			if (lrppInvocationResult.exception instanceof InvocationTargetException)
			{
				Throwable throwable = ((InvocationTargetException)lrppInvocationResult.exception).getTargetException();
				
				if (throwable instanceof LrppException) 
					throw (LrppException)throwable;
				
				StringBuffer sb = new StringBuffer();
				
				sb.append(throwable);
				sb.append("\r\n");
					
				StackTraceElement[] ste = throwable.getStackTrace();
				
				for (int i = 0; i < ste.length; i++) {
					// Each frame is rendered as "\tat class.method(file:line:isNative)", so the
					// remote stack trace stays readable on the client.
					sb.append("\tat ");
					sb.append(ste[i].getClassName());
					sb.append(".");
					sb.append(ste[i].getMethodName());
					sb.append("(");
					sb.append(ste[i].getFileName());
					sb.append(":");
					sb.append(ste[i].getLineNumber());
					sb.append(":");
					sb.append(ste[i].isNativeMethod());
					sb.append(")");
					sb.append("\r\n");
				}
				
				lrppException = new LrppException("[RPP] [10211010] 알 수 없는 예외 입니다. " + sb.toString());
				// The replacement exception is stored back into the result before being thrown.
				lrppInvocationResult.exception = lrppException;
				throw lrppException;
			}
			else 
			{
				// Any other reported exception is cast to LrppException and rethrown directly.
				throw (LrppException)lrppInvocationResult.exception;
			}
		}
		return lrppInvocationResult;
	}
	
	/**
	 * read one line in http header data
	 * @param is <code>InputStream</code>
	 * @return <code>String</code>
	 * @throws LrppException
	 */
	protected String readLine(InputStream is) throws LrppException
	{
		// Reads one byte at a time up to and including LF (10), so no byte after the line is
		// consumed and the body can then be read from the same stream. Each byte becomes one char,
		// so multibyte UTF-8 text is not decoded.
		int i;
		StringBuffer line = new StringBuffer();
		
		try {
			while(true) 
			{
				i = is.read();
				line.append((char)i);
				
				// End of stream before LF fails the read rather than returning a partial line.
				if (i < 0) {
					LrppException le = new LrppException("[RPP] [10214009] 수신 데이터의 정보가 부정확 합니다.");
					throw le;
				}
				
				if (i == 10) 
					break;
			}
		} catch (IOException ie) {
			LrppException le = new LrppException("[RPP] [10214005] 네트워크 스트림에 문제가 있습니다.");
			throw le;
		}
		
		return line.toString();
	}
	
	// ====================================================================================================
	// Logging Start
	// ====================================================================================================
	
	/**
	 * debug for <code>LrppInvocation</code>
	 * @param method <code>Method</code>
	 * @param arguments <code>Object[]</code>
	 */
	protected void debugInvoke(Method method, Object[] arguments) {
		// Runs after initInvoke, so the parsed protocol, host, port and path shown here are the
		// ones about to be used.
		config.debug("----------------------------------------------------------------------");
		config.debug("Lrpp Request Infomation");
		config.debug("  Service Url         : " + config.getServiceUrl());
		config.debug("      protocol        : " + protocol);
		config.debug("      host            : " + host);
		config.debug("      port            : " + port);		
		config.debug("      path            : " + path);
		config.debug("  Service Interface   : " + config.getServiceInterface().getName());
		config.debug("  Service Identity    : " + config.getIdentity());
		config.debug("  Class Timeout       : " + config.getClassTimeout());
		config.debug("  Method Timeout      : " + config.getMethodTimeout(method.getName()));
		config.debug("  Secure Method       : " + config.getSecureMethod());
		config.debug("");
		config.debug("  Method Name         : " + method.getName() + "()");
		
		// Method Parameter Types
		if (method.getParameterTypes() == null || method.getParameterTypes().length == 0) {
			config.debug("      Parameters (null, 0)");		
		} else {
			config.debug("      Parameters (" + method.getParameterTypes().length + ")");
			for (int i = 0; i < method.getParameterTypes().length; i++) {
				config.debug("                      : " + method.getParameterTypes()[i]);
			}
		}
		
		// Method Arguments
		if (arguments == null || arguments.length == 0) {
			config.debug("      Arguments (null, 0)");		
		} else {
			config.debug("      Arguments (" + arguments.length + ")");
			for (int i = 0; i < arguments.length; i++) {
				config.debug("                      : " + arguments[i] + "x");
			}
		}
		config.debug("      Return          : " + method.getReturnType());
		config.debug("");

	}
	
	/**
	 * debug for <code>LrppInvocationResult</code>
	 * @param lrppInvocationResult <code>LrppInvocationResult</code>
	 */
	protected void debugInvocationResult(LrppInvocationResult lrppInvocationResult) {
		// The result is null when the call failed before getObject returned, or with an exception
		// other than LrppException.
		if(lrppInvocationResult != null) {
			if(lrppInvocationResult.object != null) {
				config.debug("  Invocation Object   : " + lrppInvocationResult.object.getClass());
			} else {
				config.debug("  Invocation Object   : " + lrppInvocationResult.object);
			}
			if(lrppInvocationResult.exception != null) {
				config.debug("  Invocation Exception: " + lrppInvocationResult.exception.getMessage());
			} else {
				config.debug("  Invocation Exception: " + lrppInvocationResult.exception);
			}
		} else {
			config.debug("  Invoke Object       : null");
			config.debug("  Invoke Exception    : null");
		}
		config.debug("");
		config.debug("Lrpp Request Infomation");
		config.debug("----------------------------------------------------------------------");
		
	}
	
	/**
	 * debug for <code>Socket</code>
	 * @param socket <code>Socket</code>
	 */
	protected void debugSocket(Socket socket) {
	}
	
	/**
	 * debug for <code>Request Information</code>
	 * @param request <code>String</code>
	 */
	protected void debugRequestInfo(String request) {
		// Each line of the request header text is indented to line up under its label in the log.
		config.debug("  Request Header      : ====================\r\n\t\t\t" + replace(request, "\n", "\n\t\t\t"));
	}
	
	/**
	 * debug for <code>Response Header</code>
	 * @param header <code>String</code>
	 */
	protected void debugResponseHeader(String header) {
		config.debug("  Response Version    : " + version);
		config.debug("  Response Status     : " + status);
		config.debug("  Response Transfer   : " + isChunkedTransferType);
		config.debug("  Response Header     : ====================\r\n\t\t\t" + replace(header, "\n", "\n\t\t\t"));
	}
	
	/**
	 * debug for <code>Response Receive</code>
	 * @param receive <code>byte[]</code>
	 */
	protected void debugResponseData(byte[] receive) {
		config.debug("  Response Data Langth: " + receive.length);
		// The body is serialized binary data decoded with the platform default charset, so this
		// dump is only partly readable.
		config.debug("  Response Data\r\n\t\t\t" + replace(new String(receive), "\n", "\n\t\t\t"));
	}
	
	/**
	 * <code>String</code> replace
	 * @param source <code>String</code>
	 * @param oldString <code>String</code>
	 * @param newString <code>String</code>
	 * @return <code>String</code>
	 */
	public String replace(String source, String oldString, String newString) 
	{
		// Replaces every occurrence of oldString, scanning left to right. For example, ("a\nb",
		// "\n", "\n\t\t\t") gives "a\n\t\t\tb".
		int j, i;
		
		String replacedString = source;
		int start_pos = 0;
		j = oldString.length();
		
		// A null or empty source returns an empty string rather than null.
		if (source == null || source.equals("")) 
		{
			return "";
		}
		
		while ((i = replacedString.indexOf(oldString, start_pos)) != -1) 
		{
			replacedString = replacedString.substring(0, i) + newString + replacedString.substring(i + j);
			// The scan resumes just after the inserted text. Otherwise a newString that contains
			// oldString, such as "\n\t\t\t" for "\n", would be found again and loop forever.
			start_pos = replacedString.substring(0, i).length() + newString.length();
		}
		return replacedString;
	}
	// ====================================================================================================
	// Logging End
	// ====================================================================================================
	
	
}
