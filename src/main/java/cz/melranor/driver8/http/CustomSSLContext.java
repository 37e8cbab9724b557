package cz.melranor.driver8.http;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds client SSL contexts that present a given key and certificate. Like every https fetch, the
 * context trusts the server's certificate as it comes.
 */
public abstract class CustomSSLContext {

    /**
     * privateKey is a PEM PKCS#8 key ("BEGIN PRIVATE KEY", RSA or EC), certificate a PEM X.509
     * certificate (or chain). Failures throw IllegalArgumentException.
     */
    public static SSLContext createCustomSSLContext(String privateKey, String certificate) {
        try {
            Certificate[] chain = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)))
                    .toArray(new Certificate[0]);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                    .decode(privateKey.replaceAll("-----[^-]+-----", "")));
            PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm()).generatePrivate(keySpec);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", key, new char[0], chain);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, new char[0]);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create the SSL context: " + e.getMessage(), e);
        }
    }

}
