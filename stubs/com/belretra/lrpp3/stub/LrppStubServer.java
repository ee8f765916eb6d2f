/*
 * Stand-in for the LRPP server (the product's server side, not in this repository), for the tests
 * and the example only: it answers each LRPP call on the loopback address by invoking the method on
 * the service object that it is given. Plain HTTP, or TLS with the key store stubs/localhost.p12
 * (self-signed, for localhost; password "changeit").
 */
package com.belretra.lrpp3.stub;

import com.belretra.lrpp3.LrppInvocation;
import com.belretra.lrpp3.LrppInvocationResult;
import com.belretra.lrpp3.exception.LrppException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LrppStubServer implements Runnable
{
	private static final char[] PASSWORD = "changeit".toCharArray();
	
	private ServerSocket serverSocket;
	private Class serviceInterface;
	private Object service;
	private boolean chunked;

	/**
	 * <code>LrppStubServer</code> constructor: listens and starts answering
	 * @param port <code>int</code> 0: a free one
	 * @param keyStore <code>String</code> PKCS12 key store file for TLS, null for plain HTTP
	 * @param chunked <code>boolean</code> answer with Transfer-Encoding: chunked instead of Content-Length
	 */
	public LrppStubServer(int port, Class serviceInterface, Object service, String keyStore, boolean chunked) throws Exception
	{
		this.serviceInterface = serviceInterface;
		this.service = service;
		this.chunked = chunked;
		if (keyStore == null) {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} else {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keyStore);
			try { ks.load(in, PASSWORD); } finally { in.close(); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		start(this);
	}
	
	public int getPort() {
		return serverSocket.getLocalPort();
	}
	
	/**
	 * @param chunked <code>boolean</code> answer the next calls with Transfer-Encoding: chunked instead of Content-Length
	 */
	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}
	
	public void close() throws Exception {
		serverSocket.close();
	}
	
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				start(new Runnable() {
					public void run() { answer(socket); }
				});
			}
		} catch (Exception e) { }	// closed
	}
	
	private static void start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * read one request, invoke the method it names and write the serialized <code>LrppInvocationResult</code>
	 */
	private void answer(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			int length = 0;
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring("content-length:".length()).trim());
			}
			byte[] body = new byte[length];
			new DataInputStream(in).readFully(body);
			LrppInvocation invocation = (LrppInvocation) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
			
			LrppInvocationResult result;
			try {
				Method method = serviceInterface.getMethod(invocation.methodName, invocation.parameterTypes);
				result = new LrppInvocationResult(method.invoke(service, invocation.arguments), null);
			} catch (NoSuchMethodException e) {
				result = new LrppInvocationResult(null, new LrppException("[RPP] [10221001] 호출할 메소드가 없습니다. " + invocation.methodName));
			} catch (InvocationTargetException e) {
				result = new LrppInvocationResult(null, e);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(result);
			oos.close();
			byte[] data = bytes.toByteArray();
			
			OutputStream out = socket.getOutputStream();
			String header = "HTTP/1.1 200 OK\r\nContent-Type: application/x-lrpp-serialized-object\r\nConnection: close\r\n";
			if (chunked) {
				out.write((header + "Transfer-Encoding: chunked\r\n\r\n").getBytes("US-ASCII"));
				int size = data.length / 2 + 1;		// two chunks at least
				for (int i = 0; i < data.length; i += size) {
					int n = Math.min(size, data.length - i);
					out.write((Integer.toHexString(n) + "\r\n").getBytes("US-ASCII"));
					out.write(data, i, n);
					out.write("\r\n".getBytes("US-ASCII"));
				}
				out.write("0\r\n\r\n".getBytes("US-ASCII"));
			} else {
				out.write((header + "Content-Length: " + data.length + "\r\n\r\n").getBytes("US-ASCII"));
				out.write(data);
			}
			out.flush();
		} catch (Exception e) {
			// the client went away (e.g. its timeout): nothing to answer
		} finally {
			try { socket.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * @return <code>String</code> one header line without its line end
	 */
	private static String readLine(InputStream in) throws Exception {
		StringBuffer line = new StringBuffer();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) throw new EOFException();
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}
}
