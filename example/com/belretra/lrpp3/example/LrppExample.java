package com.belretra.lrpp3.example;

import com.belretra.lrpp3.client.HttpClientConfiguration;
import com.belretra.lrpp3.client.HttpClientProxyFactory;
import com.belretra.lrpp3.stub.LrppStubServer;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

/**
 * <code>LrppExample</code> class
 * calls a service through a Spring-made LRPP proxy over HTTP, then through a proxy over HTTPS,
 * against the stand-in LRPP server (stubs/) on loopback
 */
public class LrppExample
{
	/** the service interface, shared by the caller and the service */
	public interface Greeter {
		String greet(String name);
		int length(String text);
	}

	/** the service, run by the LRPP server */
	public static class GreeterService implements Greeter {
		public String greet(String name) { return "안녕하세요, " + name; }
		public int length(String text) { return text.length(); }
	}

	public static void main(String[] args) throws Exception {
		String keyStore = "stubs/localhost.p12";
		// Set before the first TLS connection: the JDK builds its default SSL context once,
		// reading these properties at that time.
		System.setProperty("javax.net.ssl.trustStore", keyStore);	// trusts the stub's self-signed certificate
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Port 0 lets each stub pick a free port, so the URLs below are built from getPort().
		LrppStubServer http = new LrppStubServer(0, Greeter.class, new GreeterService(), null, false);
		LrppStubServer https = new LrppStubServer(0, Greeter.class, new GreeterService(), keyStore, false);

		// Spring: an LrppServiceImporter bean is the proxy of the service interface
		String beans = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd'>\n"
				+ "  <bean id='greeter' class='com.belretra.lrpp3.client.LrppServiceImporter'>\n"
				+ "    <constructor-arg value='http://localhost:" + http.getPort() + "/greeter'/>\n"
				+ "    <constructor-arg value='" + Greeter.class.getName() + "'/>\n"
				+ "    <property name='classTimeout' value='3000'/>\n"
				+ "    <property name='methodConfiguration'><map><entry key='greet' value='5000'/></map></property>\n"
				+ "  </bean>\n"
				+ "</beans>";
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource(beans.getBytes("UTF-8")));
		// The importer bean is the proxy itself, so it casts to the service interface.
		Greeter greeter = (Greeter) factory.getBean("greeter");
		// greet runs under the 5000 ms set for it in methodConfiguration; length runs under the
		// 3000 ms class timeout.
		System.out.println("http  greet(\"LRPP\")     = " + greeter.greet("LRPP"));
		// The name crosses intact because arguments travel as serialized Java objects, not as
		// header text.
		System.out.println("http  greet(\"벨레트라\") = " + greeter.greet("벨레트라"));
		// Prints 5.
		System.out.println("http  length(\"LRPP3\")   = " + greeter.length("LRPP3"));

		// without Spring: a proxy over HTTPS, with the call's trace written out
		HttpClientConfiguration config = new HttpClientConfiguration("https://localhost:" + https.getPort() + "/greeter", Greeter.class);
		config.setIdentity("example");
		// Each call's trace, including the Lrpp-Identity header, is printed to System.out.
		config.setDebugEnabled(true);
		Greeter secure = (Greeter) new HttpClientProxyFactory().create(config);
		System.out.println("https greet(\"TLS\")      = " + secure.greet("TLS"));

		// Closing ends each stub's accept loop; its threads are daemons, so they do not keep the
		// JVM alive.
		http.close();
		https.close();
	}
}
