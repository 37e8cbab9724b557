/*
 * Tests the XML helpers that Jamulator offers to rule scripts, reusing JamulatorTest's Driver8,
 * mock server and helper methods. One rule selects SOAP requests by a namespaced XPath and answers
 * with the texts of selected nodes. The other rule signs the posted envelope with a new RSA key
 * and a self-signed certificate, both passed to it as PEM resources. The test then validates that
 * signature with the certificate's public key through the JDK XML signature API.
 */
package cz.melranor.driver8.jamulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wss4j.dom.WSConstants;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SoapTest {

    @BeforeAll
    static void start() throws Exception {
        // This creates a new Driver8 and session; because the port property is already set, the
        // mock port stays the same.
        JamulatorTest.start();
    }

    static String post(String path, String body) throws Exception {
        HttpResponse<String> response = JamulatorTest.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + JamulatorTest.mockPort + path))
                .POST(HttpRequest.BodyPublishers.ofString("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                        + body + "</s:Body></s:Envelope>")).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    static String pem(String type, byte[] der) {
        // The MIME encoder splits the Base64 of the DER bytes into lines, and the BEGIN and END
        // markers around them give PEM text.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    @Test
    void soapRuleSelectsByXPath() throws Exception {
        // A request matches only at URI /soap with an o:Get element in namespace urn:o, and the
        // answer joins the texts of the first two o:id nodes.
        JamulatorTest.add(Map.of("name", "soap", "whenFunction", "function(ctx){return ctx.request.uri=='/soap'&&"
                        + "ctx.selectSingleNode(ctx.getDomFromXml(ctx.request.body),'//o:Get','o','urn:o')!=null}",
                "doFunction", "function(ctx){var n=ctx.selectNodes(ctx.getDomFromXml(ctx.request.body),'//o:id','o','urn:o');"
                        + "return ctx.createResponse(200,null,n.get(0).getText()+n.get(1).getText())}"), true);
        assertEquals("200 ab", post("/soap", "<o:Get xmlns:o=\"urn:o\"><o:id>a</o:id><o:id>b</o:id></o:Get>"));
        // The same local names under urn:x do not match the XPath, so no rule answers.
        assertEquals("404 ", post("/soap", "<o:Get xmlns:o=\"urn:x\"><o:id>a</o:id></o:Get>"));
    }

    @Test
    void signedEnvelopeVerifiesAgainstCertificate() throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        // The 2048-bit key pair signs the certificate here, and the rule later signs the envelope
        // with the same key.
        keys.initialize(2048);
        KeyPair pair = keys.generateKeyPair();
        X500Name name = new X500Name("CN=t");
        // Subject and issuer are both CN=t, which makes the certificate self-signed; it is valid
        // from now for one day, 86400000 ms.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        JamulatorTest.add(Map.of("name", "signed", "whenFunction", "function(ctx){return ctx.request.uri=='/signed'}",
                "doFunction", "function(ctx){return ctx.createResponse(200,null,"
                        + "ctx.getSoapSignature(ctx.request.body,ctx.getMerlinCrypto(ctx.resources.key,ctx.resources.cert)))}",
                "resources", Map.of("key", pem("PRIVATE KEY", pair.getPrivate().getEncoded()), "cert", pem("CERTIFICATE", cert.getEncoded()))), true);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // substring(4) strips the status and the space that post puts before the body, since 200
        // plus a space is four characters.
        Document signed = factory.newDocumentBuilder().parse(new ByteArrayInputStream(post("/signed", "<p>ok</p>").substring(4).getBytes()));
        ((Element) signed.getElementsByTagNameNS("*", "Body").item(0)).setIdAttributeNS(WSConstants.WSU_NS, "Id", true);
        // The Body's wsu Id was just marked as an ID attribute so that the signature's reference
        // to it resolves; validation uses the first Signature element and the certificate's public
        // key.
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(),
                signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // validate checks the signature value and the reference digests, so it fails if the body
        // changed after signing.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }
}
