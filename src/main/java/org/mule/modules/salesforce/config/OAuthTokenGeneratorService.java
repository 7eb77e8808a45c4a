/*
 * Builds the signed assertions a client presents to a token endpoint in the JWT bearer and SAML
 * bearer flows. Each call reads the key store stream through privateKey, takes its private key
 * entry and signs an assertion valid for VALIDITY_SECONDS from now; the SAML path also embeds the
 * entry's certificate. Because each call reads the stream it is given, every call needs a fresh
 * stream.
 */
package org.mule.modules.salesforce.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes the bearer assertions of the OAuth JWT and SAML flows, signed with the first private key of
 * the key store (whose password is the store's).
 */
public class OAuthTokenGeneratorService {

  /**
   * Namespace of every element the SAML assertion is built from, bound to the "saml" prefix.
   */
  private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  /** How long an assertion is valid. */
  private static final long VALIDITY_SECONDS = 180;

  /**
   * A JWT signed with RS256: issuer the consumer key, subject the principal, audience the token
   * endpoint's base URL.
   */
  public String generateJWTToken(String consumerKey, String principal, String audienceBaseUrl, InputStream keyStore,
                                 char[] storePassword)
      throws Exception {
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("iss", consumerKey);
    claims.put("sub", principal);
    claims.put("aud", audienceBaseUrl);
    // Expiry in epoch seconds: a call at second 1,000 gives exp 1,180.
    claims.put("exp", Instant.now().getEpochSecond() + VALIDITY_SECONDS);
    // JWT segments are base64url without padding; the LinkedHashMap keeps the claims in insertion
    // order in the JSON.
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    String content = base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + base64.encodeToString(new ObjectMapper().writeValueAsBytes(claims));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(privateKey(keyStore, storePassword).getPrivateKey());
    // The signature covers the ASCII text "header.payload", and is appended as the third segment.
    signature.update(content.getBytes(StandardCharsets.UTF_8));
    return content + "." + base64.encodeToString(signature.sign());
  }

  /**
   * A SAML 2.0 bearer assertion with an enveloped XML signature, base64url-encoded: issuer the
   * consumer key, subject the principal, recipient the token endpoint, audience its base URL.
   */
  public String generateSAMLToken(String consumerKey, String principal, String audienceBaseUrl, String tokenEndpoint,
                                  InputStream keyStore, char[] storePassword)
      throws Exception {
    KeyStore.PrivateKeyEntry key = privateKey(keyStore, storePassword);
    // Both instants are ISO-8601 UTC strings, the form SAML date attributes use.
    String now = Instant.now().toString();
    String expiry = Instant.now().plusSeconds(VALIDITY_SECONDS).toString();
    // XML IDs may not start with a digit, which a UUID can, hence the underscore.
    String id = "_" + UUID.randomUUID();
    DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
    documentFactory.setNamespaceAware(true);
    Document document = documentFactory.newDocumentBuilder().newDocument();
    Element assertion = add(document, "Assertion", null);
    // Declared explicitly, so that the signed form and the serialized form agree.
    assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML);
    assertion.setAttribute("ID", id);
    // Marking ID as an ID attribute lets the "#id" reference below resolve to this element.
    assertion.setIdAttribute("ID", true);
    assertion.setAttribute("Version", "2.0");
    assertion.setAttribute("IssueInstant", now);
    add(assertion, "Issuer", consumerKey);
    Element subject = add(assertion, "Subject", null);
    add(subject, "NameID", principal);
    Element confirmation = add(subject, "SubjectConfirmation", null);
    confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
    Element confirmationData = add(confirmation, "SubjectConfirmationData", null);
    confirmationData.setAttribute("Recipient", tokenEndpoint);
    confirmationData.setAttribute("NotOnOrAfter", expiry);
    Element conditions = add(assertion, "Conditions", null);
    conditions.setAttribute("NotBefore", now);
    conditions.setAttribute("NotOnOrAfter", expiry);
    add(add(conditions, "AudienceRestriction", null), "Audience", audienceBaseUrl);
    Element authn = add(assertion, "AuthnStatement", null);
    authn.setAttribute("AuthnInstant", now);
    add(add(authn, "AuthnContext", null), "AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");

    XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
    // The enveloped transform leaves the signature element itself out of the digest, and exclusive
    // canonicalization fixes the bytes that are hashed.
    Reference reference = signatures.newReference("#" + id, signatures.newDigestMethod(DigestMethod.SHA256, null),
        Arrays.asList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                      signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
        null, null);
    SignedInfo signedInfo = signatures.newSignedInfo(
        signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        signatures.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference));
    KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
    X509Certificate certificate = (X509Certificate) key.getCertificate();
    // The signature goes right after the Issuer.
    signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(Collections.singletonList(
        keyInfos.newX509Data(Collections.singletonList(certificate)))))
        .sign(new DOMSignContext(key.getPrivateKey(), assertion, subject));

    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
    // Unlike the JWT, this base64url output keeps its padding.
    return Base64.getUrlEncoder().encodeToString(xml.toByteArray());
  }

  private static Element add(org.w3c.dom.Node parent, String name, String text) {
    // Elements are always created in the document that owns the parent.
    Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    Element element = document.createElementNS(SAML, "saml:" + name);
    // A null text leaves the element empty, for containers such as Subject.
    if (text != null) {
      element.setTextContent(text);
    }
    parent.appendChild(element);
    return element;
  }

  private static KeyStore.PrivateKeyEntry privateKey(InputStream keyStore, char[] storePassword) throws Exception {
    // The store is always read as JKS, with the same password for the store and the key entry.
    KeyStore store = KeyStore.getInstance("JKS");
    store.load(keyStore, storePassword);
    // Takes the first key entry in alias enumeration order; a store without one throws.
    for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
      String alias = aliases.nextElement();
      if (store.isKeyEntry(alias)) {
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(storePassword));
      }
    }
    throw new IllegalArgumentException("No private key in the key store");
  }
}
