package com.garravan.irt.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Checks the signature the licence server puts on product and object licences (SHA256withRSA,
 * Base64) against the licence server's public key of the setting {@code irt.license.public-key}
 * (Base64 X.509). The signed content is the licence as JSON with sorted keys, without its
 * signature and secret key. Without a configured public key no signature is accepted.
 */
@Slf4j
@Component
public class LicenseSignatureVerifier {

    private static final JsonMapper CANONICAL_MAPPER = JsonMapper.builder()
        .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
        .build();

    private final String publicKey;

    public LicenseSignatureVerifier(@Value("${irt.license.public-key:}") String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isSignatureValid(ProductLicense productLicense) {
        return productLicense != null && isSignatureValid(productLicense, productLicense.getSignature());
    }

    public boolean isSignatureValid(ObjectLicense objectLicense) {
        return objectLicense != null && isSignatureValid(objectLicense, objectLicense.getSignature());
    }

    private boolean isSignatureValid(Object license, String signature) {
        if (StringUtils.isBlank(publicKey)) {
            log.warn("no licence server public key is configured (irt.license.public-key): licence signatures can't be checked");
            return false;
        }
        if (StringUtils.isBlank(signature)) {
            return false;
        }
        try {
            ObjectNode content = CANONICAL_MAPPER.valueToTree(license);
            content.remove("signature");
            content.remove("secretKey");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(readPublicKey());
            verifier.update(CANONICAL_MAPPER.writeValueAsString(content).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (Exception ex) {
            log.warn("licence signature check failed: {}", ex.getMessage());
            return false;
        }
    }

    private PublicKey readPublicKey() throws Exception {
        String base64 = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
