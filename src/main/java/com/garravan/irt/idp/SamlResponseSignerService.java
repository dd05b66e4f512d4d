package com.garravan.irt.idp;

import com.garravan.commons.xml.SecureXml;
import com.garravan.integration.common.auth.customidp.SamlResponseSigner;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.util.xml.XmlTransformerFactory;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.onelogin.saml2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import static java.nio.charset.StandardCharsets.UTF_8;

@Slf4j
@Service
public class SamlResponseSignerService implements SamlResponseSigner {

    private final AgentDao agentDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final Resource samlResponseTemplateResource;

    private final Resource samlAssertionTemplateResource;

    public SamlResponseSignerService(
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        @Value("classpath:idp/saml-response-template.xml") Resource samlResponseTemplateResource,
        @Value("classpath:idp/saml-assertion-template.xml") Resource samlAssertionTemplateResource
    ) {
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.samlResponseTemplateResource = samlResponseTemplateResource;
        this.samlAssertionTemplateResource = samlAssertionTemplateResource;
    }

    /**
     * Uses a fixed user email and GARRAVAN_TOOL mode, so the role collection is always "Admin".
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String sign(String agentId, String samlRequestId) {
        return sign(agentId, samlRequestId, "idp-service@company.example", SamlResponseSignerMode.GARRAVAN_TOOL);
    }

    /**
     * REQUIRES_NEW runs this in its own transaction and suspends any caller transaction. Every
     * failure inside the try block is rethrown as an ApplicationException that wraps the cause.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String sign(
        String agentId,
        String samlRequestId,
        String userEmail,
        SamlResponseSignerMode samlResponseSignerMode
    ) {
        log.debug(
            "#sign(String agentId, String samlRequestId, String userEmail, SamlResponseSignerMode samlResponseSignerMode): {}, {}, {}, {}",
            agentId,
            samlRequestId,
            userEmail,
            samlResponseSignerMode
        );

        // samlRequestId is formatted into both the SAML response and the assertion; reject anything
        // outside a strict, XML-name-safe identifier set so it can't inject XML.
        String validatedSamlRequestId = SamlRequestIdValidator.validated(samlRequestId);

        // The agent lookup sits outside the try block, so a missing agent throws its own message
        // instead of "Can't sign SAML Response".
        Agent agent = agentDao.getById(agentId);
        if (agent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", agentId));
        }

        try {
            String certificateBase64 = getCertificate(agent);
            String privateKeyBase64 = getPrivateKey(agent);

            String samlResponseTemplate = IOUtils.toString(samlResponseTemplateResource.getInputStream(), UTF_8);
            String samlAssertionTemplate = IOUtils.toString(samlAssertionTemplateResource.getInputStream(), UTF_8);

            // All timestamps are formatted in GMT with milliseconds and a literal 'Z' suffix.
            FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("GMT"));
            Date currentDate = new Date();

            String currentDateString = dateFormat.format(currentDate);

            // NotOnOrAfter is one hour after IssueInstant, not a day.
            Date tomorrowDate = DateUtils.addHours(currentDate, 1);
            String tomorrowDateString = dateFormat.format(tomorrowDate);

            // This id is kept because the assertion element is found by it before signing. The
            // underscore prefix keeps the id from starting with a digit.
            String samlAssertionId = String.format("_%s", generateRandomStringOf32Symbols());

            String ssoUrl = agent.getDeserializedAdditionalData().getSsoUrl();
            URL ssoUrlObject = new URL(ssoUrl);
            String audienceUrl = String.format("%s://%s", ssoUrlObject.getProtocol(), ssoUrlObject.getAuthority());

            // Only IDP_SIGN_OAUTH_CLIENT gets "Developer". Every other mode, including null, gets
            // "Admin".
            String roleCollectionValue = samlResponseSignerMode == SamlResponseSignerMode.IDP_SIGN_OAUTH_CLIENT ? "Developer" : "Admin";

            // Values taken from the agent and the user are XML-escaped before String.format so that
            // quotes or markup in them cannot inject into the SAML XML.
            String escapedIdpName = StringEscapeUtils.escapeXml11(agent.getIdpName());
            String escapedUserEmail = StringEscapeUtils.escapeXml11(userEmail);
            String escapedSsoUrl = StringEscapeUtils.escapeXml11(ssoUrl);
            String escapedAudienceUrl = StringEscapeUtils.escapeXml11(audienceUrl);
            // The arguments must stay in the order of the %s placeholders in the assertion
            // template. The request id is passed unescaped because the validator already restricts
            // its characters.
            String samlAssertion = String.format(
                samlAssertionTemplate,
                samlAssertionId,
                currentDateString,                          // IssueInstant
                escapedIdpName,                             // Issuer
                escapedUserEmail,                           // first Attribute (eMail)
                tomorrowDateString,                         // SubjectConfirmationData -> NotOnOrAfter
                escapedSsoUrl,                              // SubjectConfirmationData -> Recipient
                validatedSamlRequestId,                     // SubjectConfirmationData -> InResponseTo
                escapedAudienceUrl,                         // Audience
                String.format("_%s", generateRandomStringOf32Symbols()),
                roleCollectionValue,                        // Group and RoleCollection (Admin, ...)
                roleCollectionValue.toLowerCase(),          // RoleCollection (admin, ...)
                roleCollectionValue.toUpperCase()           // RoleCollection (ADMIN, ...)
            );

            // The argument order must match the response template. The assertion goes in as raw
            // markup because it was built from escaped values.
            String samlResponse = String.format(
                samlResponseTemplate,
                String.format("_%s", generateRandomString(20)), // response ID
                validatedSamlRequestId,                     // InResponseTo
                currentDateString,                          // IssueInstant
                escapedSsoUrl,                              // Destination
                escapedIdpName,                             // Issuer
                samlAssertion                               // Assertion
            );

            Document document = Util.loadXML(samlResponse);
            X509Certificate certificate = Util.loadCert(certificateBase64);
            PrivateKey privateKey = Util.loadPrivateKey(privateKeyBase64);

            // This only finds the element if the template puts samlAssertionId into the
            // assertion's ID attribute. Otherwise it returns null and signing fails.
            Element samlAssertionElement = document.getElementById(samlAssertionId);
            String signedSamlAssertion = Util.addSign(
                samlAssertionElement,
                privateKey,
                certificate,
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                "http://www.w3.org/2001/04/xmlenc#sha256"
            );

            // addSign returns the signed assertion as text, so it is parsed back and swapped for
            // the unsigned element.
            insertSignedSamlAssertionToTheDocument(document, samlAssertionElement, signedSamlAssertion);

            String samlResponseBase64 = encodeSamlResponse(document);
            log.trace("base64 SAMLResponse generated, length: {}", samlResponseBase64.length());

            return samlResponseBase64;
        } catch (Exception ex) {
            throw new ApplicationException("Can't sign SAML Response: ", ex);
        }
    }

    private void insertSignedSamlAssertionToTheDocument(
        Document document,
        Element notSignedSamlAssertionElement,
        String signedSamlAssertion
    ) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder documentBuilder = SecureXml.newStrictDocumentBuilder();
        ByteArrayInputStream signedSamlAssertionBais = new ByteArrayInputStream(signedSamlAssertion.getBytes(UTF_8));
        Element signedSamlAssertionElement = documentBuilder.parse(signedSamlAssertionBais).getDocumentElement();
        // The import is required because the parsed element belongs to a different Document.
        Node signedSamlAssertionNode = document.importNode(signedSamlAssertionElement, true);
        // The unsigned assertion must be a direct child of the response root element, or
        // replaceChild throws.
        document.getDocumentElement().replaceChild(signedSamlAssertionNode, notSignedSamlAssertionElement);
    }

    /**
     * Generates a random alphanumeric string to be used in id values
     *
     * @return random string of 32 symbols
     */
    private String generateRandomStringOf32Symbols() {
        return generateRandomString(32);
    }

    /**
     * Generates a random alphanumeric string to be used in id values
     *
     * @return random string of N symbols
     */
    private String generateRandomString(int length) {
        // Uses letters and digits only, so the result is always a valid continuation of an XML id
        // after the underscore.
        return RandomStringUtils.random(length, true, true);
    }

    /**
     * Gets certificate as a string (PEM)
     *
     * @param agent the agent that should contain reference to the certificate saved in the BlobStore
     * @return certificate as a string
     */
    private String getCertificate(Agent agent) {
        BlobStoreEntry certificateEntry = blobStoreEntryDao.getById(agent.getDeserializedAdditionalData().getCertificateEntryId());
        return new String(certificateEntry.getDecompressedPayload(), UTF_8);
    }

    /**
     * Gets the private key of the {@link Agent} from the BlobStore and decrypts it
     *
     * @param agent the agent that should contain reference to the private key saved in the BlobStore
     * @return decrypted private key as a string
     */
    private String getPrivateKey(Agent agent) throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        BlobStoreEntry privateKeyEntry = blobStoreEntryDao.getById(agent.getDeserializedAdditionalData().getPrivateKeyEntryId());
        String privateKey = new String(privateKeyEntry.getDecompressedPayload(), UTF_8);
        // The blob holds the key in encrypted form, and it must be decrypted before
        // Util.loadPrivateKey can read it.
        return CustomIdpPrivateKeyEncryptionUtils.decryptPrivateKey(privateKey);
    }

    private String encodeSamlResponse(Document document) throws TransformerException {
        TransformerFactory transformerFactory = XmlTransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        StringWriter stringWriter = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
        String response = stringWriter.toString();
        // The whole serialized response is encoded as UTF-8 bytes with the standard Base64
        // alphabet.
        return Base64.getEncoder().encodeToString(response.getBytes(UTF_8));
    }

}
