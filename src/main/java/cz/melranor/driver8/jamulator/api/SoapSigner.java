package cz.melranor.driver8.jamulator.api;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * WS-Security signing of SOAP envelopes for rule scripts.
 */
public abstract class SoapSigner {

    /** Alias and password of the one key entry in the in-memory key store. */
    private static final String ALIAS = "signer";
    private static final String PASSWORD = "signer";

    /**
     * Builds a Merlin crypto over an in-memory key store holding the PKCS#8 RSA private key
     * ("BEGIN PRIVATE KEY") and its X.509 certificate, both PEM text.
     */
    public static Merlin getMerlinCrypto(String privateKeyPem, String certificatePem) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
            String base64 = privateKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, privateKey, PASSWORD.toCharArray(), new Certificate[] {certificate});
            Merlin crypto = new Merlin();
            crypto.setKeyStore(keyStore);
            return crypto;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a WS-Security header to the SOAP envelope with an RSA-SHA256 XML signature over its
     * body, made with the key of the crypto; the certificate goes along as a binary security token.
     * Returns the signed envelope as text.
     */
    public static String getSignature(String content, Merlin crypto) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
            WSSecHeader header = new WSSecHeader(document);
            header.insertSecurityHeader();
            WSSecSignature signature = new WSSecSignature(header);
            signature.setUserInfo(ALIAS, PASSWORD);
            signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
            signature.setSignatureAlgorithm(WSConstants.RSA_SHA256);
            signature.setDigestAlgo(WSConstants.SHA256);
            Document signed = signature.build(crypto);
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signed), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
