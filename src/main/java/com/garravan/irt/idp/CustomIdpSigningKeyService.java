package com.garravan.irt.idp;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Creates the signing certificate and private key of an agent's custom identity provider, as
 * IdpService and SamlResponseSignerService read them: a self-signed RSA certificate (PEM) and its
 * PKCS#8 key (PEM, encrypted by CustomIdpPrivateKeyEncryptionUtils), each in a blob store entry.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CustomIdpSigningKeyService {

    /**
     * DER of the algorithm identifier sha256WithRSAEncryption (1.2.840.113549.1.1.11) with NULL parameters.
     */
    private static final byte[] SHA256_WITH_RSA = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B}), der(0x05));
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Stores a new certificate (subject CN = the agent's IdP name, valid ten years) and its
     * encrypted key, and sets their entry ids in the agent's additional data; the caller stores the agent.
     */
    public void createSigningCertificateAndKey(Agent agent) {
        log.debug("#createSigningCertificateAndKey: agentId={}", agent.getId());
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // Name: SEQUENCE { SET { SEQUENCE { OID 2.5.4.3 (CN), UTF8String } } }
            byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}), der(0x0C, agent.getIdpName().getBytes(UTF_8)))));
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            byte[] certificateInfo = der(0x30,
                der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, BigInteger.valueOf(now.toInstant().toEpochMilli()).toByteArray()),
                SHA256_WITH_RSA,
                name,
                der(0x30, der(0x17, UTC_TIME.format(now).getBytes(UTF_8)), der(0x17, UTC_TIME.format(now.plusYears(10)).getBytes(UTF_8))),
                name,
                keyPair.getPublic().getEncoded());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(certificateInfo);
            // BIT STRING: no unused bits, then the signature
            byte[] certificate = der(0x30, certificateInfo, SHA256_WITH_RSA, der(0x03, new byte[]{0}, signature.sign()));

            String privateKey = CustomIdpPrivateKeyEncryptionUtils.encryptPrivateKey(pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            additionalData.setCertificateEntryId(store(agent, "idp-signing-certificate.pem", pem("CERTIFICATE", certificate)));
            additionalData.setPrivateKeyEntryId(store(agent, "idp-signing-key.txt", privateKey));
        } catch (GeneralSecurityException ex) {
            throw new ApplicationException(String.format("Can't create the identity provider's signing key of agent %s: %s", agent.getSystemId(), ex.getMessage()), ex);
        }
    }

    private String store(Agent agent, String name, String payload) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(agent.getOrganizationId());
        entry.setCreationDate(new Date());
        entry.setPayload(payload.getBytes(UTF_8));
        entry.getDeserializedAdditionalData().setName(name);
        entry.serializeAdditionalData();
        blobStoreEntryDao.insert(entry, false);
        return entry.getId();
    }

    private static String pem(String type, byte[] der) {
        return String.format("-----BEGIN %s-----\n%s\n-----END %s-----\n", type, Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der), type);
    }

    /**
     * One DER element: the tag, the definite length of the joined contents, the contents.
     */
    private static byte[] der(int tag, byte[]... contents) {
        byte[] content = concat(contents);
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(tag);
        if (content.length < 0x80) {
            element.write(content.length);
        } else {
            int lengthBytes = content.length < 0x100 ? 1 : content.length < 0x10000 ? 2 : 3;
            element.write(0x80 | lengthBytes);
            for (int i = lengthBytes - 1; i >= 0; i--) {
                element.write(content.length >>> (8 * i));
            }
        }
        element.writeBytes(content);
        return element.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.writeBytes(part);
        }
        return joined.toByteArray();
    }
}
