// Stand-in for the host's type of the same name: the host that loads the plug-in brings the real one.
package com.valtarex.mtp.core.trustmanager.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Hands out the host's trust, loaded anew on every call: the PKCS12 store that the system property
 * mtp.truststore names (password in mtp.truststore.password), or the JVM's default trust without it.
 */
public class ReloadableTrustManagerFactory {

    public TrustManager get() {
        try {
            KeyStore store = null;
            String path = System.getProperty("mtp.truststore");
            if (path != null) {
                store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(path)) {
                    store.load(in, System.getProperty("mtp.truststore.password", "").toCharArray());
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            return factory.getTrustManagers()[0];
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to load the trust store " + System.getProperty("mtp.truststore"), e);
        }
    }
}
