package com.soltevo.oci.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.impl.PublicClaims;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.google.common.base.Preconditions;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** JWT Processor. */
public class JWTProcessor {

    /** Names of the registered JWT claims, which must not be taken as custom claims */
    private Set<String> builtinClaims = new HashSet<>();

    private final int DEFAULT_TOKEN_LIFE_MINUTES = 60;

    private final EnvProvider SYSTEM_ENV_PROVIDER;

    static final String DEFAULT_KEY_ID = "9999";
    static final String ENV_HMAC_SECRET = "JWT_SECRET";
    static final String ENV_KID = "JWT_KID";

    static final String ENV_TOKEN_LIFE_MINUTES = "JWT_TOKEN_LIFE_MINUTES";
    private int tokenLife; /* access token life time in minutes */

    static final String ENV_ISSUED_AT_LEEWAY_SECONDS = "JWT_ISSUED_AT_LEEWAY_SECONDS";
    static final long DEFAULT_ISSUED_AT_LEEWAY_SECONDS = TimeUnit.MINUTES.toSeconds(5);
    private long tokenIssuedAtLeeway;

    public final String JWT_PREFIX = "Bearer ";
    public static final String BASIC_PREFIX = "Basic ";
    public static final String JWT_COOKIE_ID = "JWT";
    public static final String JWT_HEADER_NAME = "Authorization";
    private final String JWT_ATTRIBUTE = "JWT_AUTH";

    private String ISSUER;
    private String audience;
    private static final Logger logger = LoggerFactory.getLogger(JWTProcessor.class);
    JWKSetProvider jwkSetProvider;

    /**
     * @param provider      the provider for fetching JWK Sets
     * @param envProvider   the environment variable provider
     * @param issuer        the JWT token issuer
     * @param audience      the audience or receiver
     */
    private JWTProcessor(JWKSetProvider provider, EnvProvider envProvider, String issuer, String audience) {
        // A non-empty JWT_SECRET replaces the given provider with an EnvironmentJWKSetProvider.
        // The processor is still cached under the provider given to the builder.
        String secret = envProvider.getEnv(ENV_HMAC_SECRET);
        if (secret != null && !secret.isEmpty()) {

            // irrespective of the provider passed,
            // override this using the provided Environment value
            logger.info("Secret found in environment, so EnvironmentJWKSetProvider will be used overriding any provided " +
                    "JWKSetProvider");
            jwkSetProvider = new EnvironmentJWKSetProvider(envProvider);
        }
        else {
            jwkSetProvider = provider;
        }
        SYSTEM_ENV_PROVIDER = envProvider;
        ISSUER = issuer;
        this.audience = audience;

        initializeClaims();
    }

    private void initializeClaims() {

        try {
            // Zero or negative values are accepted as given and produce tokens that are already
            // expired.
            tokenLife = Integer.parseInt(SYSTEM_ENV_PROVIDER.getEnv(ENV_TOKEN_LIFE_MINUTES));
        }
        catch (NumberFormatException ex) {
            // handles null environment value too
            tokenLife = DEFAULT_TOKEN_LIFE_MINUTES;
        }
        try {
            // The value is parsed as an int and widened to long. Unset, non-numeric or
            // out-of-int-range values fall back to 300 seconds.
            tokenIssuedAtLeeway = Integer.parseInt(SYSTEM_ENV_PROVIDER.getEnv(ENV_ISSUED_AT_LEEWAY_SECONDS));
        } catch (NumberFormatException ex) {
            tokenIssuedAtLeeway = DEFAULT_ISSUED_AT_LEEWAY_SECONDS;
        }
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Life time for JWT access tokens: %s minutes - issued at leeway: %s seconds",
                    tokenLife, tokenIssuedAtLeeway));
        }
        // collect the values of the public claim constants of the JWT library
        builtinClaims = Arrays.stream(PublicClaims.class.getFields())
                .map((f) -> {
                    f.setAccessible(true);
                    try {
                        // Reads the static constants of PublicClaims, such as iss and exp.
                        // getFields returns only public fields, so get(null) on them normally
                        // succeeds.
                        return (String) f.get(null);
                    } catch (IllegalAccessException e) {
                        return f.getName();
                    }
                }).collect(Collectors.toSet());
        if (logger.isDebugEnabled()) {
            logger.debug("Built-in claims: " + builtinClaims);
        }
    }

    /**
     * Convert auth data to JWT, using its expiry and issue times when set, otherwise the default token life
     * @param authData
     * @return
     */
    public String toJWT(final JWTAuthData authData)
            throws NoAlgorithmFoundException, JOSEException {

        // An issue time is only used together with an expiry. An issueAt without expireAt is
        // ignored, and the token gets the default life counted from now.
        if (authData.getExpireAt() != null && authData.getIssueAt() != null) {
            return toJWT(authData, authData.getExpireAt(), authData.getIssueAt());
        }
        else if (authData.getExpireAt() != null) {
            return toJWT(authData, authData.getExpireAt());
        }
        return toJWT(authData, tokenLife);
    }

    /**
     * Convert auth data to JWT.
     * @param authData
     * @param tokenLifeMinutes - time period from the present time for which this token is valid
     * @return
     * @throws NoAlgorithmFoundException
     */
    public String toJWT(final JWTAuthData authData, int tokenLifeMinutes)
            throws NoAlgorithmFoundException, JOSEException {

        return toJWT(authData, getExpireAt(tokenLifeMinutes));
    }

    /**
     * Convert auth data to JWT.
     * @param authData
     * @param expiresAt - expiry time for JWT
     * @return A string containing JWT
     * @throws NoAlgorithmFoundException No algorithm available or found for parsing
     */
    public String toJWT(final JWTAuthData authData, final Date expiresAt)
            throws NoAlgorithmFoundException, JOSEException {

        return toJWT(authData, expiresAt, null);
    }

    /**
     * Calculate the expiration time from the current time
     * @param tokenLifeMinutes
     * @return
     */
    Date getExpireAt(int tokenLifeMinutes) {
        Calendar cal = new GregorianCalendar();
        int minutes = tokenLifeMinutes;

        cal.add(Calendar.MINUTE, minutes);

        return cal.getTime();
    }

    /**
     * Returns null if called without login. Returns JWTAuthData after verifying the JWT::
     * @throws JOSEException
     */
    JWTAuthData getJwtAuthData(final String token)
            throws InvalidTokenException, ExpiredTokenException, NoAlgorithmFoundException, JOSEException {

        conditionalLogger(Logger::isDebugEnabled, (logger) -> logger.debug("JWTProcessor::getJwtAuthData called..."));

        // getTokenKeyId only decodes the token, without checking the signature, to pick the
        // verifying key. A token that can't be decoded fails here with InvalidTokenException
        // before verification starts.
        Algorithm algorithm = getVerifyingAlgorithm(getTokenKeyId(token));
        if (algorithm == null) {
            throw new NoAlgorithmFoundException("No algorithm found for the key id "+getTokenKeyId(token));
        }
        DecodedJWT jwt;
        try {
            // The nbf and iat checks allow tokenIssuedAtLeeway seconds of clock skew; exp is
            // checked without leeway. With the default of 300 seconds, a token whose iat is 4
            // minutes ahead still passes.
            Verification verification = JWT.require(algorithm)
                    .withIssuer(ISSUER)
                    .acceptNotBefore(tokenIssuedAtLeeway) // Add a little leeway while matching with the nbf claim
                    .acceptIssuedAt(tokenIssuedAtLeeway); // and the iat claim
            if (audience != null){
                verification = verification.withAudience(audience);
            }
            JWTVerifier verifier = verification.build();

            // Reusable verifier instance
            conditionalLogger(Logger::isDebugEnabled, (logger) -> logger.debug("JWTProcessor::getJwtAuthData verifier created..."));

            jwt = verifier.verify(token);
        } catch (SignatureVerificationException e) {

            conditionalLogger(Logger::isDebugEnabled, (logger) -> logger.debug("Signature verification exception..."));
            throw new InvalidTokenException(e.getLocalizedMessage());
        } catch (TokenExpiredException e) {

            conditionalLogger(Logger::isDebugEnabled, (logger) -> logger.debug("Token expired exception...."));
            throw new ExpiredTokenException(e.getLocalizedMessage());
        } catch (Throwable thr) {

            conditionalLogger(Logger::isDebugEnabled, (logger) -> logger.debug("Token description failed exception...."));
            throw new InvalidTokenException(thr.getLocalizedMessage(), thr);
        }
        String tenant = null;
        String login = null;
        String[] roles = null;
        Map<String, String> extraClaims = new HashMap<>();

        // tenant, login and roles fill fixed fields, and names in builtinClaims are dropped. Every
        // other claim goes into extraClaims, read as a string.
        for (Map.Entry<String, Claim> e : jwt.getClaims().entrySet()) {
            String claimName = e.getKey();
            Claim claim = e.getValue();
            conditionalLogger(Logger::isDebugEnabled,
                    (logger) -> logger.debug("JWTProcessor::getJwtAuthData claimName: >>" + claimName + "<<"));

            switch (claimName) {
            case "tenant":
                tenant = claim.asString();
                break;
            case "login":
                login = claim.asString();
                break;
            case "roles":
                roles = claim.asArray(String.class);
                break;

            default:
                if (!builtinClaims.contains(claimName)) {
                    extraClaims.put(claimName, claim.asString());
                }
                break;
            }
        }
        // These are effectively final copies for the logging lambdas, since tenant, login and
        // roles are reassigned in the loop.
        String tenantDebug = tenant;
        String loginDebug = login;
        String[] rolesDebug = roles;
        conditionalLogger(Logger::isDebugEnabled,
                (logger) -> logger.debug("JWTProcessor::getJwtAuthData tenant: >>" + tenantDebug + "<<"));
        conditionalLogger(Logger::isDebugEnabled,
                (logger) -> logger.debug("JWTProcessor::getJwtAuthData login: >>" + loginDebug + "<<"));
        conditionalLogger(Logger::isDebugEnabled,
                (logger) -> logger.debug("JWTProcessor::getJwtAuthData roles: >>" + Arrays.toString(rolesDebug) + "<<"));
        // A token that verifies but has no login claim yields null, not an exception. Callers must
        // treat null as "no authenticated user".
        if (login == null) {
            JWTAuthData info = null;
            return info;
        }

        Date expire = jwt.getExpiresAt();
        Date issue = jwt.getIssuedAt();

        JWTAuthData info = new JWTAuthData(tenant, login, expire, issue, extraClaims, roles);

        conditionalLogger(Logger::isDebugEnabled,
                (l) -> l.debug("Parsed JWT access token and get " + info));

        return info;
    }

    /**
     * Convert auth data to JWT
     * @param authData
     * @param expiresAt - expiry time for JWT
     * @param issueAt - Optional JWT issued time; the current time is used when null
     * @return A string containing JWT
     * @throws NoAlgorithmFoundException No algorithm available or found for parsing
     */
    public String toJWT(final JWTAuthData authData, final Date expiresAt, final Date issueAt)
            throws NoAlgorithmFoundException, JOSEException {

        // The first SIGN key that maps to a supported algorithm signs the token. Its kid goes into
        // the header so verification can find the matching VERIFY key.
        Pair<String,Algorithm> signingAlgorithmTuple = getSigningAlgorithm();
        if (signingAlgorithmTuple == null) {
            throw new NoAlgorithmFoundException("No JWK Key found with signing authority");
        }

        JWTCreator.Builder tokenBuilder;
        if (audience == null) {
            tokenBuilder = JWT.create()
                    .withIssuer(ISSUER);
        }
        else {
            tokenBuilder = JWT.create()
                    .withIssuer(ISSUER)
                    .withAudience(audience);
        }

        if (issueAt != null) {
            tokenBuilder.withIssuedAt(issueAt);
        }
        else {
            Calendar cal = new GregorianCalendar();
            tokenBuilder.withIssuedAt(cal.getTime());
        }
        tokenBuilder.withExpiresAt(expiresAt);

        tokenBuilder.withClaim("tenant", authData.getTenant());

        tokenBuilder.withClaim("login", authData.getLogin());
        // getRoles must not be null. An empty list still writes an empty roles array.
        tokenBuilder.withArrayClaim("roles", authData.getRoles().toArray(new String[0]));

        authData.getClaims().forEach(tokenBuilder::withClaim);

        // This kid is what getTokenKeyId reads back when the token is verified.
        tokenBuilder.withKeyId(signingAlgorithmTuple.getKey());

        String token = tokenBuilder.sign(signingAlgorithmTuple.getValue());


        if (logger.isDebugEnabled()) {
            logger.debug("Created JWT access token for input "+ authData);
        }
        return token;
    }

    /**
     * Gets an Algorithm instance generated from the Key Object
     *
     * @param kid the key identifier taken from the token
     * @return An instance of the Algorithm class from the library
     * @throws JOSEException
     */
    private Algorithm getVerifyingAlgorithm(String kid) throws JOSEException {

        JWKSet jwkSet = jwkSetProvider.getVerifyJWKSet();

        if (jwkSet == null) {
            return null;
        }
        List<JWK> keys = jwkSet.getKeys();
        Algorithm algorithm = null;

        // A key needs both the VERIFY operation and an exact kid match. If several keys match, any
        // one of them may be used. No set or no match returns null, which the caller turns into
        // NoAlgorithmFoundException.
        Optional<JWK> verifyingJWK  = keys.stream()
                .filter((jwk) -> jwk.getKeyOperations().contains(KeyOperation.VERIFY) && jwk.getKeyID().equals(kid))
                .findAny();

        if (verifyingJWK.isPresent()) {
            Pair<String, Algorithm> pair = getAlgorithm(verifyingJWK.get());
            algorithm = pair.getRight();
        }

        return algorithm;
    }

    /**
     * Gets the key id and algorithm of the first signing key in the JWKSet
     * @return
     */
    private Pair<String, Algorithm> getSigningAlgorithm() {

        if ( jwkSetProvider.getSignJWKSet() == null) {
            return null;
        }
        List<JWK> keys = jwkSetProvider.getSignJWKSet().getKeys();

        // SIGN keys that getAlgorithm can't map return null and are skipped, so the next key is
        // tried. The result is null when no key qualifies.
        Optional<Pair<String,Algorithm>> signingJWK  =  keys.stream()
                .filter((jwk) -> jwk.getKeyOperations().contains(KeyOperation.SIGN))
                .map(JWTProcessor::getAlgorithm)
                .filter(Objects::nonNull).findFirst();

        return signingJWK.orElse(null);
    }

    /**
     * Gets the Algorithm object from a RSA or Oct JWK instance
     * @param jwk
     * @return
     */
    public static Pair<String, Algorithm> getAlgorithm(JWK jwk) {

        Pair<String, Algorithm> pair = null;

        // Octet keys support only HS256, HS384 and HS512. Any other alg is logged and returns
        // null.
        if (jwk.getKeyType().equals(KeyType.OCT)) {
            OctetSequenceKey symmetrical = jwk.toOctetSequenceKey();
            if (jwk.getAlgorithm().equals(JWSAlgorithm.HS256)) {
                pair = new ImmutablePair<>(symmetrical.getKeyID(),
                        Algorithm.HMAC256(symmetrical.toByteArray()));
            } else if (jwk.getAlgorithm().equals(JWSAlgorithm.HS512)) {
                pair = new ImmutablePair<>(symmetrical.getKeyID(),
                        Algorithm.HMAC512(symmetrical.toByteArray()));
            } else if (jwk.getAlgorithm().equals(JWSAlgorithm.HS384)) {
                pair = new ImmutablePair<>(symmetrical.getKeyID(),
                        Algorithm.HMAC384(symmetrical.toByteArray()));
            } else {

                logger.error("Signing Support for algorithm : " + jwk.getAlgorithm().getName() +
                        " not available yet for kid" + symmetrical.getKeyID());
                return null;
            }

        } else if (jwk.getKeyType().equals(KeyType.RSA)) {

            // RSA keys always become RS384, whatever alg the JWK declares. Both key halves are
            // passed so one Algorithm can sign and verify.
            RSAKey key = jwk.toRSAKey();

            try {
                pair = new ImmutablePair<>(key.getKeyID(),
                        Algorithm.RSA384(key.toRSAPublicKey(), key.toRSAPrivateKey()));
            } catch (JOSEException e) {

                logger.error("Error creating Algorithm with Key id" + key.getKeyID(), e);
                // Rethrown unchecked so this method can be used as a stream mapping function in
                // getSigningAlgorithm.
                throw new RuntimeException("Error creating Algorithm: "+e.getMessage());
            }
        }

        // Key types other than OCT and RSA fall through here and return null.
        return pair;
    }

    /**
     * Parse JWT string to get auth data
     * @throws InvalidTokenException token cannot be decoded or verified
     * @throws ExpiredTokenException TokenExpiredException
     * @throws NoAlgorithmFoundException No algorithm available or found for parsing
     */
    public JWTAuthData fromJWT(final String token)
            throws InvalidTokenException, ExpiredTokenException, NoAlgorithmFoundException, JOSEException {

        return getJwtAuthData(token);
    }

    JWTAuthData fromJWT(Map<String, String> cookies, Map<String, String> headers)
            throws InvalidTokenException, ExpiredTokenException, NoAlgorithmFoundException, JOSEException {

        String jwtToken = getJwtToken(cookies, headers);

        // Returns null, not an exception, when neither headers nor cookies carry a token.
        return (jwtToken == null) ? null : fromJWT(jwtToken);
    }

    private String getTokenKeyId(String token) throws InvalidTokenException {

        DecodedJWT decodedJWT;
        try {
            decodedJWT = JWT.decode(token);
        } catch (Exception e) {
            logger.error("Invalid token");
           throw new InvalidTokenException(e.getLocalizedMessage());
        }

        // A token without kid is looked up under DEFAULT_KEY_ID, so a verifying key with that id
        // covers such tokens.
        if (decodedJWT.getKeyId() == null) {
            return DEFAULT_KEY_ID;
        }
        return decodedJWT.getKeyId();

    }

    /**
     * Extracts the JWT token string from the Authorization header, falling back to the JWT cookie
     * @param cookies
     * @param headers
     * @return JWT token string - null if absent or invalid extractions
     */
    String getJwtToken(Map<String, String> cookies, Map<String, String> headers) {

        conditionalLogger(Logger::isDebugEnabled,
                (logger) -> logger.debug("JWTProcessor::getJwtToken called with cookies: >>" + cookies + "<<"));

        String jwtToken = null;

        // First check whether a valid JWT authorization header is present
        if (headers != null) {
            conditionalLogger(Logger::isDebugEnabled,
                    (logger) -> logger.debug("Looking for: >>"+ JWT_HEADER_NAME +"<<, headers: >>" + headers + "<<"));

            String authHeader = getRequestValue(headers, JWT_HEADER_NAME);
            conditionalLogger(Logger::isDebugEnabled,
                    (logger) -> logger.debug("JWT header: >>" + authHeader + "<<, JWT_PREFIX: >>" +
                            JWT_PREFIX +"<<"));

            if (authHeader != null) {
                // The match is case-sensitive and needs exactly one space after Bearer. The rest
                // of the header is taken as the token without further checks.
                if (authHeader.startsWith(JWT_PREFIX)) {
                    conditionalLogger(Logger::isDebugEnabled, (logger) -> logger.debug("Matched header: >>" + authHeader + "<<"));
                    jwtToken = authHeader.substring(JWT_PREFIX.length());
                } else if (authHeader.startsWith(BASIC_PREFIX)) {
                    // A Basic header yields a token only if that token parses. Otherwise jwtToken
                    // stays null and the cookie is tried next.
                    jwtToken = extractJwtFromBasicAuth(authHeader);
                }
            }
        }

        // Copy for the logging lambda, since jwtToken is reassigned below.
        String jwtTokenHeaderDebug = jwtToken;
        conditionalLogger(Logger::isDebugEnabled,
                (logger) -> logger.debug("jwtToken (after headers): >>" + jwtTokenHeaderDebug + "<<"));

        // If jwtToken is not currently valid, then check the cookies
        if (jwtToken == null && (cookies != null)) {

            conditionalLogger(Logger::isDebugEnabled,
                    (logger) -> logger.debug("Looking for: >>" + JWT_COOKIE_ID + "<<, cookies: >>" + cookies + "<<"));
            jwtToken = getRequestValue(cookies, JWT_COOKIE_ID);
        }

        String jwtTokenCookiedDebug = jwtToken;
        conditionalLogger(Logger::isDebugEnabled,
                (logger) -> logger.debug("jwtToken: >>" + jwtTokenCookiedDebug + "<<"));

        return jwtToken;
    }

    public String extractJwtFromBasicAuth(String authHeader) {

        String jwtToken = null;

        if (authHeader.startsWith(BASIC_PREFIX)) {

            // Example: a credential decoding to "user:a.b.c" yields "a.b.c". Only the first colon
            // splits, and the username part is discarded.
            String encodedCredential = authHeader.substring(BASIC_PREFIX.length());
            // Bytes are turned into text with the platform default charset.
            String decodedCredential = new String(Base64.decode(encodedCredential));
            if (decodedCredential.contains(":")) {
                jwtToken = decodedCredential.substring(decodedCredential.indexOf(':') + 1);

                try {
                    // The token is fully verified here only to decide whether to keep it. Any
                    // failure, including expiry or an unknown key, turns the result into null.
                    fromJWT(jwtToken);
                    conditionalLogger(Logger::isDebugEnabled,
                            (logger) -> logger.debug("Found JWT in Basic auth header >>" + authHeader + "<<"));
                } catch (Exception e) {
                    jwtToken = null;
                    conditionalLogger(Logger::isDebugEnabled,
                            (logger) -> logger.debug("JWT in Basic auth header is invalid >>" + authHeader + "<<"));
                }
            }
        }

        return jwtToken;
    }

    /**
     * Extracts the value associated with a key. If the key is not found as is, then do a lowercase search too
     * @param map
     * @param key
     * @return
     */
    private String getRequestValue(Map<String, String> map, String key) {
        // Tries the key as given, then all lowercase, e.g. "Authorization" then "authorization".
        // Other casings are not found.
        String value = map.get(key);

        return (value != null) ? value : map.get(key.toLowerCase());
    }

    void setJwtAuthDataToRequest(HttpServletRequest request, JWTAuthData jwtAuthData) {

        if (request != null) {
            // Both servlet API overloads use the same JWT_AUTH attribute name.
            request.setAttribute(JWT_ATTRIBUTE, jwtAuthData);
        }
    }

    void setJwtAuthDataToRequest(jakarta.servlet.http.HttpServletRequest request, JWTAuthData jwtAuthData) {

        if (request != null) {
            request.setAttribute(JWT_ATTRIBUTE, jwtAuthData);
        }
    }

    /**
     * If the request is null, returns null
     * @param request
     * @return
     */
    JWTAuthData getJwtAuthDataFromRequest(HttpServletRequest request) {

        if (request == null) {
            return null;
        }
        return (JWTAuthData) request.getAttribute(JWT_ATTRIBUTE);
    }

    JWTAuthData getJwtAuthDataFromRequest(jakarta.servlet.http.HttpServletRequest request) {

        if (request == null) {
            return null;
        }
        return (JWTAuthData) request.getAttribute(JWT_ATTRIBUTE);
    }

    /**
     * The message lambda only runs when the level is enabled, so string building is skipped
     * otherwise.
     */
    private void conditionalLogger(Predicate<Logger> p, Consumer<Logger> c) {
        if (p.test(logger)) {
            c.accept(logger);
        }
    }

    /**
     * The Builder pattern to allow a single instance of JWTProcessor to be constructed for an instance of
     * JWKSetProvider
     */
    public static class Builder {

        /**
         * For a given combination of builder properties, the right JWTProcessor may be cached
         * so return this by default. Clear this when an incompatible change occurs
         */

        static ConcurrentHashMap<Builder, JWTProcessor> JWTProcessorCache = new ConcurrentHashMap<>();

        private EnvProvider SYSTEM_ENV_PROVIDER;
        private JWKSetProvider JWKSetProvider;
        private String ISSUER;
        private String audience;

        public Builder(){
            // Defaults: the environment comes from System.getenv, the issuer is "oci", and there
            // is no audience. Without an audience, tokens carry no aud and verification skips that
            // check.
            SYSTEM_ENV_PROVIDER = System::getenv;
            ISSUER = "oci";
        }

        public Builder setProvider(final JWKSetProvider JWKSetProvider){
            this.JWKSetProvider = JWKSetProvider;
            return this;
        }

        /**
         * Handy way to override the system env value
         * @param envProvider
         * @return
         */
        public Builder setEnv(final EnvProvider envProvider){
            SYSTEM_ENV_PROVIDER = envProvider;
            return this;
        }

        public Builder setIssuer(final String issuer){
            ISSUER = issuer;
            return this;
        }

        public Builder setAudience(final String audience){
            this.audience = audience;
            return this;
        }

        /**
         * Equality and hash use only the provider. Builders that differ only in issuer, audience
         * or env provider count as the same key and share one cached processor.
         */
        @Override
        public int hashCode(){
            // Also accepts any Object
            HashCodeBuilder builder = new HashCodeBuilder(17, 31) // two prime numbers
                    .append(this.JWKSetProvider);

            return builder.toHashCode();
        }

        @Override
        public boolean equals(Object obj){

            if (!(obj instanceof Builder)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            Builder jwtBuilder = (Builder) obj;

            EqualsBuilder equalsBuilder = new EqualsBuilder().append(this.JWKSetProvider, jwtBuilder.JWKSetProvider);
            return equalsBuilder.isEquals();
        }

        public JWTProcessor build(){

            // The first build for a provider fixes its issuer, audience, secret and token life.
            // Later builds with other settings get that same instance until clearBuilderCache is
            // called.
            if (JWTProcessorCache.containsKey(this)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found a processor with the given JWKSetProvider in cache, will return the one " +
                            "from memory");
                }
                return JWTProcessorCache.get(this);
            }
            // The provider check runs after the cache lookup, and only a processor that was built
            // successfully is cached.
            Preconditions.checkState(this.JWKSetProvider != null, "Undefined provider to read from vault");
            JWTProcessor jwtProcessor = new JWTProcessor(this.JWKSetProvider, SYSTEM_ENV_PROVIDER, ISSUER, audience);
            JWTProcessorCache.put(this, jwtProcessor);

            return jwtProcessor;
        }

        public static void clearBuilderCache() {
            JWTProcessorCache.clear();
        }
    }
}
