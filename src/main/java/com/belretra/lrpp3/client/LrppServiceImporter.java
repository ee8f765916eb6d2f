/*
 * Spring factory bean that exposes a remote service as a proxy of its interface, handing itself to
 * the HTTP or HTTPS handler as the client configuration. Per-method timeouts come from a map
 * applied to the inherited configuration when it is set.
 */
package com.belretra.lrpp3.client;

import com.belretra.lrpp3.client.http.HttpClientHandler;
import com.belretra.lrpp3.client.https.HttpsClientHandler;

import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;

public class LrppServiceImporter extends HttpClientConfiguration implements FactoryBean {

    private Object proxy;
    private Map methodConfiguration;

    public LrppServiceImporter(String serviceUrl, Class serviceInterface) {
        super(serviceUrl, serviceInterface);
    }

       public Object getObject() {
               if (isSSL()) {
                       return Proxy.newProxyInstance(getServiceInterface().getClassLoader(),
                                       new Class[]{getServiceInterface()}, new HttpsClientHandler(this));
               } else {
                       return Proxy.newProxyInstance(getServiceInterface().getClassLoader(),
                                       new Class[]{getServiceInterface()}, new HttpClientHandler(this));
               }
       }

       public Class getObjectType() {
               return getServiceInterface();
       }

       public boolean isSingleton() {
               return true;
       }

    public Map getMethodConfiguration() {
        return methodConfiguration;
    }

    /**
     * A null map throws NullPointerException in the loop, after the field has already been
     * assigned.
     */
    public void setMethodConfiguration(Map methodConfiguration) {
        this.methodConfiguration = methodConfiguration;

        // each entry maps a method name to its timeout value
        for (Iterator iterator = this.methodConfiguration.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            // Both the String "30" and the Integer 30 become a timeout of 30 through toString. A
            // non-numeric value throws NumberFormatException, which leaves the earlier entries
            // already applied.
            setMethodTimeout(entry.getKey().toString(), Integer.parseInt(entry.getValue().toString()));
        }
    }

}
