/*
 * Sends a remote method call over a TLS socket when the configuration enables SSL, and otherwise
 * hands the call to the plain HTTP parent handler. Each call connects, writes the serialized
 * invocation, reads the response header and then the body, and decodes the result object. The
 * socket, its streams, host, port and timeout are fields of the parent handler shared across
 * calls. The TLS socket factory is built on the first connect and then reused.
 */
package com.belretra.lrpp3.client.https;

import com.belretra.lrpp3.LrppInvocation;
import com.belretra.lrpp3.LrppInvocationResult;
import com.belretra.lrpp3.client.HttpClientConfiguration;
import com.belretra.lrpp3.client.http.HttpClientHandler;
import com.belretra.lrpp3.exception.LrppException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpsClientHandler extends HttpClientHandler
{

	/**
	 * Stays null until the first connect, then holds the factory built by getSSLFactory for this
	 * handler instance.
	 */
	private SSLSocketFactory sslFactory = null;

	public HttpsClientHandler(HttpClientConfiguration config) {
		super(config);
	}

	/**
	 * Resolves the method on the configured service interface by name and parameter types; a
	 * missing method throws NoSuchMethodException before any connection is made.
	 */
	public Object invoke(String methodName, Class[] parameterTypes, Object[] arguments) throws Throwable {
		Method method = config.getServiceInterface().getMethod(methodName, parameterTypes);
		return invoke(null, method, arguments);
	}

	/**
	 * Synchronized because the socket and streams for each call live in instance fields shared by
	 * every caller.
	 */
	public synchronized Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
		LrppInvocationResult lrppInvocationResult = null;

		if (!config.isSSL()) return super.invoke(proxy, method, arguments);		// https 가 아니면 http로 동작

		initInvoke(method);
		if (config.isDebugEnabled()) debugInvoke(method, arguments);

		try {
			connect();
			if (config.isDebugEnabled()) debugSocket(socket);

			// The request carries the configured secure method along with the method name,
			// parameter types and arguments.
			String request = sendRequest( new LrppInvocation(method.getName(), method.getParameterTypes(), arguments, config.getSecureMethod()) );
			if (config.isDebugEnabled()) debugRequestInfo(request);

			String header = recvHeader();
			if (config.isDebugEnabled()) debugResponseHeader(header);

			byte[] receive = recvData();
			if (config.isDebugEnabled()) debugResponseData(receive);

			lrppInvocationResult = getObject(receive);
			return lrppInvocationResult.object;

		} catch (LrppException ex) {
			// Only LrppException is recorded in the result so the debug output in finally can
			// report it; other throwables propagate unrecorded.
			if (lrppInvocationResult == null) { lrppInvocationResult = new LrppInvocationResult(null, ex); }
			else { lrppInvocationResult.exception = ex; }
			throw ex;

		} finally {
			// Close failures are swallowed so the caller receives the original result or
			// exception.
			try {
				if (os != null) os.close();
				if (is != null) is.close();
				if (socket != null) socket.close();
			} catch (Exception ex) {}

			if (config.isDebugEnabled()) debugInvocationResult(lrppInvocationResult);
			if (config.isDebugEnabled()) config.debugFlush();
		}
	}

	/**
	 * Empty here; subclasses may override it to log socket details.
	 */
	protected void debugSocket(Socket socket) {
	}

	protected void connect() throws LrppException {
		try {
			if (sslFactory == null) sslFactory = getSSLFactory();
			socket = sslFactory.createSocket(host, port);
			socket.setSoTimeout(timeout);

			SSLParameters parameters = ((SSLSocket)socket).getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");		// the certificate must be issued for host
			((SSLSocket)socket).setSSLParameters(parameters);
			((SSLSocket)socket).startHandshake();

			os = socket.getOutputStream();
			is = socket.getInputStream();

		} catch (LrppException el) {
			throw el;
		} catch (UnknownHostException e){
			LrppException le = new LrppException("[RPP] [10214004] 연결할 호스트가 없습니다.");
			throw le;
		} catch (IOException e) {
			LrppException le = new LrppException("[RPP] [10214005] 네트워크 스트림에 문제가 있습니다.");
			throw le;
		}
	}

	/**
	 * Initiates SSLFactory
	 *
	 */
	@SuppressWarnings("unchecked")
	private SSLSocketFactory getSSLFactory() throws LrppException {
		try {
			// A provider is registered only when a non-empty class name is configured;
			// Security.addProvider ignores a provider already installed under the same name.
			if (config.getSecureProvider() != null && config.getSecureProvider().equals("") == false) {
				try {
					Class clazz = Class.forName(config.getSecureProvider());
					Security.addProvider((Provider) clazz.newInstance());
				} catch (ClassNotFoundException e) {
					LrppException le = new LrppException("[RPP] [10211001] 사용할 클래스가 없습니다.");
					throw le;
				} catch (InstantiationException e) {
					LrppException le = new LrppException("[RPP] [10211002] 클래스 인스탄스를 생성할 수 없습니다.");
					throw le;
				} catch (IllegalAccessException e) {
					LrppException le = new LrppException("[RPP] [10211003] 클래스에 접근할 수 없습니다.");
					throw le;
				}
			}

			// Use the platform's default trust managers to validate certificate chains
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers send no client certificate, and null trust managers and random
			// source fall back to the platform defaults.
			sc.init(null, null, null);
			
			// Also replaces the process-wide default factory used by every HttpsURLConnection.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			return sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			LrppException le = new LrppException("[RPP] [10211004] 알고리즘을 찾을 수 없습니다.");
			throw le;
		} catch (KeyManagementException e) {
			LrppException le = new LrppException("[RPP] [10211005] 보안키 생성에 문제가 있습니다.");
			throw le;
		}
	}

}
