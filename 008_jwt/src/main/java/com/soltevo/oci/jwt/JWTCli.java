/*
 * Command-line tool that either signs a new token from tenant, user, hours, roles and optional
 * extra claims, or parses a token and prints its auth data. Both paths share one JWTProcessor
 * built from a cached, vault-backed key provider for Type.WEB and an environment snapshot; wrong
 * argument counts print usage and exit with status -1.
 */
package com.soltevo.oci.jwt;

import com.nimbusds.jose.JOSEException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Main functionality to create and read the token from CLI.
 * Extra feature: Supplying the extra claims in JWT at the time of creation.
 *
 */
public class JWTCli {

    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
        // Without this check args[0] below would throw, so usage is printed and the process exits
        // with -1 first.
        if (args.length == 0) {
            printUsage();
            System.exit(-1);
        }
        EnvProvider envProvider = new CliMapEnvProvider();

        // Passing true lets signing reuse the cached key set until the read-through policy reports
        // it expired; otherwise every sign would fetch from the vault again.
        JWKSetProvider cachedProvider = new CachedJWKSetProvider(new ReadThroughPolicyImpl(new VaultCacheRefreshFrequency(Type.WEB)),
                true, new ConcreteJWKSetProvider(Type.WEB));

        JWTProcessor cliProcessor = new JWTProcessor.Builder().setProvider(cachedProvider)
                .setEnv(envProvider)
                .build();

        //Process input arguments
        String operation = args[0];

        //For the operation create
        if ("create".equals(operation)) {
            //Minimum 5 input arguments, maximum with extra claim is 6
            if (args.length < 5 || args.length > 6 ) { //wrong number of parameters
                printUsage();
                System.exit(-1);
            }
            String tenantId = args[1];
            String userName = args[2];
            // A non-numeric value throws NumberFormatException, which is not caught and ends the
            // program.
            int expirationInHours = Integer.parseInt(args[3]);
            // Split only on commas with no trimming, so "admin,viewer" gives [admin, viewer] but
            // "admin, viewer" keeps a leading space on the second role.
            List<String> roleNameList = Arrays.asList(args[4].split(","));

            //If extra parameter exists, extract extra claims map
            Map<String, String> extraClaims = null;
            if (args.length == 6) {
                extraClaims = getExtraClaimMapFromArg(args[5]);
            }

            //Calculate token expiration time
            Calendar expireCalendar = new GregorianCalendar();
            // Adds the hours to the current time, so 24 gives an expiry 24 hours from now and a
            // negative value gives a past date.
            expireCalendar.add(Calendar.HOUR, expirationInHours);
            Date expireDate = expireCalendar.getTime();

            //Print out all input arguments
            System.out.println("Creating token for:");
            System.out.println("   Tenant id:" + tenantId);
            System.out.println("   User name:" + userName);
            System.out.println("   Role names:" + roleNameList);
            System.out.println("   Token expiration in hours:" + expirationInHours);
            System.out.println("   Token expiration time:" + expireDate);
            System.out.println("   Extra Claims:" + extraClaims);

            //Generate new token, and print it out
            try {
                // The hour count is turned into minutes for getExpireAt, so 2 hours gives 120,
                // while expireDate also travels inside the auth data.
                String jwtToken = cliProcessor.toJWT(new JWTAuthData(tenantId, userName, expireDate, extraClaims, roleNameList.toArray(new String[0])),
                        cliProcessor.getExpireAt(expirationInHours * 60));
                System.out.println("\n\nResult token: " + jwtToken);
            } catch (NoAlgorithmFoundException | JOSEException e) {
                // Checked signing failures are rethrown unchecked, so the tool stops with a stack
                // trace instead of printing a result.
                throw new RuntimeException(e);
            }
        } else if ("read".equals(operation)) {          //For the operation read
            //Only 2 inputs
            if (args.length != 2) {
                printUsage();
                System.exit(-1);
            }

            //Extract token, and read information from it
            String tokenString = args[1];

            try {
                // Invalid and expired tokens are reported on standard output below instead of
                // ending the program.
                JWTAuthData authData =  cliProcessor.getJwtAuthData(tokenString);
                System.out.println("Token info: " + authData);
            } catch (NoAlgorithmFoundException | JOSEException e) {
                throw new RuntimeException(e);
            } catch (InvalidTokenException e) {
                System.out.println("Invalid token, exception: " + e.getMessage());

            } catch (ExpiredTokenException e) {
                System.out.println("Expired token, exception: " + e.getMessage());
            }
        } else {
            printUsage();
        }
    }

    private static void printUsage() {
        System.out.println("\n\nUsage to create a token: JWT_SECRET=<mySecret> JWT_KID=<kid>./run.sh create <tenantId> <userName> <expirationInHours> " +
                "<roleName List (comma separated)> <optional: extra claims like \"key1:value1,key2:value2\" (comma separated and double quoted)>");

        System.out.println("Usage to read and translate token: ./run.sh read <tokenString>");
        System.out.println("\n\nWe have a default secret for development. Ask about it.\n");
        System.out.println("\n\nDefault KID will be used if not specified in environment.\n");
    }

    private static Map<String, String> getExtraClaimMapFromArg(String extraClaimArg) {
        return Arrays.stream(extraClaimArg.split(",")).collect(Collectors.toMap(kv -> kv.split(":")[0].trim(),
            kv -> kv.split(":")[1].trim(), (a,b) -> b));
    }

    /**
     * The Class CliMapEnvProvider.
     */
    static class CliMapEnvProvider implements EnvProvider {

        private final Map<String, String> map = new HashMap<>();

        /**
         * Instantiates a new cli map env provider.
         */
        CliMapEnvProvider() {
            // Unset variables are stored as null, which HashMap allows, so getEnv returns null for
            // them just as for names never put.
            map.put("JWT_SECRET", System.getenv("JWT_SECRET"));
            map.put("JWT_KID", System.getenv("JWT_KID"));
            map.put("JWT_TOKEN_LIFE_MINUTES", System.getenv("JWT_TOKEN_LIFE_MINUTES"));
        }

        @Override
        public String getEnv(String name) {
            return map.get(name);
        }
    }
}
