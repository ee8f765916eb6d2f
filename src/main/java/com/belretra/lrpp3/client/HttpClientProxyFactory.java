/*
 * Builds a dynamic proxy for the configured service interface and sends its calls to an HTTPS or a
 * plain HTTP invocation handler, chosen by the configuration's SSL flag.
 */
package com.belretra.lrpp3.client;

import com.belretra.lrpp3.client.http.HttpClientHandler;
import com.belretra.lrpp3.client.https.HttpsClientHandler;

import java.lang.reflect.Proxy;

public class HttpClientProxyFactory {

    public Object create(HttpClientConfiguration config) {
        if (config.isSSL()) {
            // The proxy class is defined in the service interface's own class loader.
            return Proxy.newProxyInstance(config.getServiceInterface().getClassLoader(),
                    new Class[] {config.getServiceInterface()}, new HttpsClientHandler(config));
        } else {
            return Proxy.newProxyInstance(config.getServiceInterface().getClassLoader(),
                    new Class[] {config.getServiceInterface()}, new HttpClientHandler(config));
        }
    }
}
