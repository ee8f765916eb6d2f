/*
 * Runs the HTTP and HTTPS client against LrppStubServer instances on loopback: three servers
 * (plain, chunked, TLS) are started once in startStubs and shared by every test until stopStubs
 * closes them. Each test builds an HttpClientConfiguration, turns it into a Calc proxy through
 * HttpClientProxyFactory or a Spring LrppServiceImporter bean, calls it, and checks either the
 * returned value or the bracketed code in the LrppException message. The tests cover success
 * paths, TLS, timeouts, remote failures, connection and reply errors, the debug trace and calls
 * made by name without a proxy.
 */
package com.belretra.lrpp3.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belretra.lrpp3.client.http.HttpClientHandler;
import com.belretra.lrpp3.client.https.HttpsClientHandler;
import com.belretra.lrpp3.exception.LrppException;
import com.belretra.lrpp3.stub.LrppStubServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

/**
 * the jobs of the client, each against the stand-in LRPP server on loopback
 */
public class LrppClientTest
{
	/**
	 * Each method serves one path: add and echo succeed, slow drives timeouts and concurrency,
	 * fail throws on the service side, and refuse throws an LrppException there.
	 */
	public interface Calc {
		int add(int a, int b);
		String echo(String text);
		int slow(int millis) throws InterruptedException;
		void fail(String message);
		void refuse();
	}

	/** a client interface that knows one method more than the service */
	public interface WiderCalc extends Calc {
		/**
		 * The server looks methods up on Calc, so calling this makes its getMethod fail and answer
		 * with code 10221001.
		 */
		void missing();
	}

	public static class CalcService implements Calc {
		public int add(int a, int b) { return a + b; }
		public String echo(String text) { return "echo " + text; }
		public int slow(int millis) throws InterruptedException { Thread.sleep(millis); return millis; }
		public void fail(String message) { throw new IllegalStateException(message); }
		/**
		 * The whole message is chosen so that remoteFailuresComeBackAsLrppException can expect it
		 * back unchanged, with nothing wrapped around it.
		 */
		public void refuse() { throw new LrppException("[RPP] [10299999] refused"); }
	}

	/**
	 * Shared by all tests; a test that needs to change a server's mode starts its own instead.
	 */
	private static LrppStubServer http, chunked, https;

	@BeforeClass
	public static void startStubs() throws Exception {
		http = new LrppStubServer(0, Calc.class, new CalcService(), null, false);
		chunked = new LrppStubServer(0, Calc.class, new CalcService(), null, true);
		// The trust store path doubles as the key store; if that property is unset the constructor
		// gets null and this server speaks plain HTTP.
		https = new LrppStubServer(0, Calc.class, new CalcService(), System.getProperty("javax.net.ssl.trustStore"), false);
	}

	@AfterClass
	public static void stopStubs() throws Exception {
		http.close();
		chunked.close();
		https.close();
	}

	private static String url(String protocol, LrppStubServer server) {
		return protocol + "://localhost:" + server.getPort() + "/calc";
	}

	private static HttpClientConfiguration config(String protocol, LrppStubServer server) {
		return new HttpClientConfiguration(url(protocol, server), Calc.class);
	}

	private static Calc proxy(HttpClientConfiguration config) {
		return (Calc) new HttpClientProxyFactory().create(config);
	}

	/**
	 * Passes only if the call throws LrppException and its message contains the code in brackets;
	 * on failure the assertion shows the whole message.
	 */
	private static void assertCode(String code, ThrowingRunnable call) {
		String message = assertThrows(LrppException.class, call).getMessage();
		assertTrue(message, message.contains("[" + code + "]"));
	}

	/** the bean "calc" of a Spring bean factory: an <code>LrppServiceImporter</code> of <code>Calc</code> */
	private static Calc bean(String url, String properties) {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource((
				"<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd'>"
				+ "<bean id='calc' class='" + LrppServiceImporter.class.getName() + "'>"
				+ "<constructor-arg value='" + url + "'/><constructor-arg value='" + Calc.class.getName() + "'/>"
				+ properties + "</bean></beans>").getBytes()));
		// Checks that the factory reports Calc as the bean's type, not the importer class, before
		// the bean is fetched.
		assertEquals(Calc.class, factory.getType("calc"));
		return (Calc) factory.getBean("calc");
	}

	@Test
	public void httpCallWithContentLengthAndChunkedReplies() throws Exception {
		for (LrppStubServer server : new LrppStubServer[] {http, chunked}) {
			Calc calc = proxy(config("http", server));
			assertEquals(5, calc.add(2, 3));
			assertEquals("echo 안녕", calc.echo("안녕"));
		}
		
		// A private server, so that setChunked below can't change the replies the shared chunked
		// server gives other tests.
		LrppStubServer switching = new LrppStubServer(0, Calc.class, new CalcService(), null, true);
		Calc calc = proxy(config("http", switching));
		assertEquals(5, calc.add(2, 3));
		// The same proxy must read a Content-Length reply right after a chunked one.
		switching.setChunked(false);
		assertEquals(7, calc.add(3, 4));
		
		// two threads through one proxy
		FutureTask<Integer> other = new FutureTask<Integer>(() -> calc.slow(300));
		new Thread(other).start();
		// The two calls run at once and ask for different values, 301 and 300, so a reply handed
		// to the wrong thread would fail one assertion.
		assertEquals(301, calc.slow(301));
		assertEquals(300, (int) other.get());
		switching.close();
	}

	@Test
	public void httpsCallOverTls() {
		assertEquals(5, proxy(config("https", https)).add(2, 3));
		// the certificate is issued for localhost only
		assertCode("10214005", () -> proxy(new HttpClientConfiguration("https://127.0.0.1:" + https.getPort() + "/calc", Calc.class)).add(2, 3));

		HttpClientConfiguration config = config("https", https);
		// No class has this name, and the call must fail with code 10211001.
		config.setSecureProvider("com.belretra.lrpp3.NoSuchProvider");
		assertCode("10211001", () -> proxy(config).add(2, 3));
	}

	@Test
	public void springBeanIsTheProxyOfTheInterface() {
		Calc calc = bean(url("http", http), "<property name='identity' value='spring'/>");
		// The bean is a java.lang.reflect.Proxy instance, not an LrppServiceImporter.
		assertTrue(Proxy.isProxyClass(calc.getClass()));
		assertEquals(5, calc.add(2, 3));
		assertEquals(7, bean(url("https", https), "").add(3, 4));
	}

	@Test
	public void classTimeoutBoundsReadsAndMethodTimeoutTakesItsPlace() throws Exception {
		String timeout = "<property name='classTimeout' value='100'/>";
		Calc bounded = bean(url("http", http), timeout);
		// The service sleeps 500 ms against a 100 ms limit, so the read must give up; any code is
		// accepted.
		assertThrows(LrppException.class, () -> bounded.slow(500));

		Calc relaxed = bean(url("http", http), timeout
				+ "<property name='methodConfiguration'><map><entry key='slow' value='3000'/></map></property>");
		// The entry for slow replaces the 100 ms class timeout with 3000 ms, so the same 500 ms
		// call now returns.
		assertEquals(500, relaxed.slow(500));
	}

	@Test
	public void remoteFailuresComeBackAsLrppException() {
		Calc calc = proxy(config("http", http));
		String message = assertThrows(LrppException.class, () -> calc.fail("boom")).getMessage();
		// The message must carry the code, the remote exception's text and a stack frame from
		// CalcService.fail.
		assertTrue(message, message.contains("[10211010]") && message.contains("java.lang.IllegalStateException: boom")
				&& message.contains("at " + CalcService.class.getName() + ".fail("));

		assertEquals("[RPP] [10299999] refused", assertThrows(LrppException.class, calc::refuse).getMessage());

		WiderCalc wider = (WiderCalc) new HttpClientProxyFactory().create(new HttpClientConfiguration(url("http", http), WiderCalc.class));
		assertCode("10221001", wider::missing);
	}

	@Test
	public void connectionAndReplyErrorsCarryTheirCodes() throws Exception {
		// Binding and then closing yields a port with no listener, so connecting must fail with
		// 10214006.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		assertCode("10214006", () -> proxy(new HttpClientConfiguration("http://localhost:" + closed.getLocalPort() + "/calc", Calc.class)).add(2, 3));
		// The .invalid domain never resolves, so the host lookup must fail with 10214004.
		assertCode("10214004", () -> proxy(new HttpClientConfiguration("http://lrpp.invalid/calc", Calc.class)).add(2, 3));
		// A plain HTTP handler against the TLS server must fail with 10214002.
		assertCode("10214002", () -> new HttpClientHandler(config("https", https)).invoke("add", new Class[] {int.class, int.class}, new Object[] {2, 3}));

		// A body that isn't a serialization stream must give 10214009, and a serialized object of
		// the wrong type gives 10214011.
		assertCode("10214009", () -> replying("not a serialized object".getBytes()).add(2, 3));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject("a string");
		assertCode("10214011", () -> replying(bytes.toByteArray()).add(2, 3));
	}

	/** a one-shot peer that answers the given body, whatever it is asked */
	private static Calc replying(byte[] body) throws IOException {
		// Backlog of one on loopback: the peer accepts exactly one connection and then closes the
		// listening socket.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket listening = server; Socket socket = listening.accept()) {
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				socket.getOutputStream().write(body);
				// Shutting down output marks the end of the reply; the loop then drains the
				// request until the client closes.
				socket.shutdownOutput();
				while (socket.getInputStream().read() != -1) { }
			} catch (IOException e) { }
		}).start();
		// The path is "/" because this peer ignores the request line.
		return proxy(new HttpClientConfiguration("http://localhost:" + server.getLocalPort() + "/", Calc.class));
	}

	@Test
	public void debugTraceIsWrittenOnlyWhenEnabled() {
		HttpClientConfiguration config = config("http", http);
		config.setIdentity("tester");
		// With debugging off nothing reaches System.out.
		assertEquals("", printed(() -> proxy(config).add(2, 3)));

		config.setDebugEnabled(true);
		String trace = printed(() -> proxy(config).add(2, 3));
		// The trace must show the Lrpp-Identity header that was sent and the response status.
		assertTrue(trace, trace.contains("Lrpp-Identity: tester") && trace.contains("Response Status     : 200"));
	}

	private static String printed(Runnable call) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured with autoflush, and the finally block restores System.out even when
		// the call throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void callByNameWithoutProxy() throws Throwable {
		Class[] types = {int.class, int.class};
		Object[] arguments = {2, 3};
		// Calls the method by name, parameter types and arguments, with no proxy; the same call
		// then goes through HttpsClientHandler over TLS.
		assertEquals(5, new HttpClientHandler(config("http", http)).invoke("add", types, arguments));
		assertEquals(5, new HttpsClientHandler(config("https", https)).invoke("add", types, arguments));
	}
}
