/*
 * Parses a dot-separated token string into its claims when constructed and exposes five of them
 * through getters. The constructor hands the string to parse, which splits it, decodes the middle
 * section as Base64url, and reads that JSON into the private Payload using one shared lenient
 * mapper. The getters return Payload fields unchanged, so any claim absent from the JSON comes
 * back null. Parsing failures surface from the constructor as IllegalArgumentException.
 */
package com.soltevo.oci.security.tool.tls;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OneTimeToken {
    private static final ObjectMapper LENIENT_OBJECT_MAPPER;

    static {
        ObjectMapper om = new ObjectMapper();
        // JSON properties that are unknown or ignored are skipped rather than rejected, so claims
        // that Payload does not declare never fail parsing.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        om.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);
        LENIENT_OBJECT_MAPPER = om;
    }

    private final String rawToken;
    private final Payload payload;

    public OneTimeToken(String rawToken) {
        this.rawToken = StringUtils.trim(rawToken);
        // Parsing happens eagerly, so a malformed token fails here and no half-built instance can
        // exist.
        this.payload = parse(rawToken);
    }

    public String getServerUrl() {
        return payload.serverUrl;
    }

    public String getAuLoginUrl() {
        return payload.auloginUrl;
    }

    public String getOneTimeTokenId() {
        return payload.onetimeTokenId;
    }

    public String getAuUuid() {
        return payload.uuid;
    }

    public String getTenantId() {
        return payload.tenant;
    }

    @Override
    public String toString() {
        // Only the three identifier claims appear; the raw string and the URLs are left out.
        return MoreObjects.toStringHelper(this)
            .add("tenantId", getTenantId())
            .add("auUuid", getAuUuid())
            .add("oneTimeTokenId", getOneTimeTokenId())
            .toString();
    }


    private static Payload parse(String rawToken) {
        // StringUtils.split collapses adjacent dots and drops empty pieces, so "a..c" yields two
        // sections and is rejected.
        String[] sections = StringUtils.split(rawToken, '.');
        if (sections.length != 3) {
            throw new IllegalArgumentException("Invalid one-time token format: expected 3 sections instead of " + sections.length);
        }

        byte[] payload;
        // Mapping '+' to '-' and '/' to '_' lets a section written in the standard Base64 alphabet
        // decode with the URL-safe decoder. Trailing '=' padding is optional, and invalid
        // characters make decode throw IllegalArgumentException.
        payload = Base64.getUrlDecoder().decode(sections[1].replace('+', '-').replace('/', '_'));

        try {
            return LENIENT_OBJECT_MAPPER.readValue(payload, Payload.class);
        } catch (IOException e) {
            // Jackson read errors are rewrapped as IllegalArgumentException, matching the format
            // error above.
            throw new IllegalArgumentException("Failed to parse one-time token payload: " + e.getMessage(), e);
        }
    }

    private static class Payload {
        /**
         * Public fields are named after the JSON claims so the mapper binds them directly; claims
         * that are absent stay null.
         */
        public List<String> roles;
        public String iss;
        public String login;
        public String uuid;
        public String userId;
        public String auloginUrl;
        public String onetimeTokenId;
        public String userRoles;
        public String serverUrl;
        public String exp;
        public String iat;
        public String tenant;
        public String tenantSubdomain;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("roles", roles)
                .add("iss", iss)
                .add("login", login)
                .add("uuid", uuid)
                .add("userId", userId)
                .add("auloginUrl", auloginUrl)
                .add("onetimeTokenId", onetimeTokenId)
                .add("userRoles", userRoles)
                .add("serverUrl", serverUrl)
                .add("exp", exp)
                .add("iat", iat)
                .add("tenant", tenant)
                .add("tenantSubdomain", tenantSubdomain)
                .toString();
        }
    }
}
