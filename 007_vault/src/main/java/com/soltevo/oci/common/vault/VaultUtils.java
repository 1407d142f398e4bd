/*
 * Static helpers for the vault: they locate the JCEKS keystore and its one-line password file
 * under a vault directory, run keytool, and apply hybrid encryption to values. encrypt seals a
 * value with a fresh random AES-128 key in GCM mode and wraps that key with the RSA public key.
 * decrypt reverses this and also accepts older forms: a plain RSA ciphertext, or an RSA-encrypted
 * AES key joined to AES ciphertext by the LEGACY delimiter.
 */
package com.soltevo.oci.common.vault;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VaultUtils {
  /**
   * Set once, when the class loads, from the legacy.encryption system property.
   */
  public static EncryptMode encryptMode = Boolean.parseBoolean(System.getProperty("legacy.encryption"))
      ? EncryptMode.LEGACY
      : EncryptMode.FIPS;

  /**
   * A 12-byte IV and a 128-bit authentication tag for AES-GCM; decrypt relies on the same values
   * to split the stored bytes.
   */
  private static final int GCM_IV_LENGTH = 12;
  private static final int GCM_TAG_LENGTH = 128;

  private VaultUtils() {}

  /**
   * Runs the keytool of this JVM as a child process, so a failure throws here instead of ending
   * this process.
   */
  static void keytool(List<String> options) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
    command.addAll(options);
    // Output and errors go straight to this process's streams, so no pipe has to be drained while
    // waitFor blocks.
    int exitCode = new ProcessBuilder(command).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start().waitFor();
    if (exitCode != 0) throw new VaultException("keytool exited with code " + exitCode);
  }

  /**
   * Read the inputStream and return the output as a string.
   */
  public static String output(InputStream inputStream) throws IOException {
    StringBuilder sb = new StringBuilder();
    String lineSeparator = System.lineSeparator();
    // Reads with the platform default charset. Every line, the last included, gets the system line
    // separator, so an empty stream gives "" and "a\nb" gives "a" + sep + "b" + sep.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
      String line = br.readLine();
      while (line != null) {
        sb.append(line).append(lineSeparator);
        line = br.readLine();
      }
    }

    return sb.toString();
  }

  public static String getKeyStoreLocation(Path vaultDir) {
    // A plain string join, e.g. directory /v gives /v/vault.jceks where the separator is "/".
    return vaultDir + File.separator + "vault.jceks";
  }

  public static Path getKeyStorePasswordFile(Path vaultDir) {
    return vaultDir.resolve("vault.passwd");
  }

  public static String getKeyStorePassword(Path vaultDir) throws IOException {
    List<String> lines = Files.readAllLines(getKeyStorePasswordFile(vaultDir), StandardCharsets.US_ASCII);

    // The file must hold exactly one line: "pw\n" is accepted, while an empty file (zero lines) or
    // "pw\n\n" (two lines) throws.
    if (lines.size() != 1)
      throw new IllegalStateException("No of lines is not one. It is " + lines.size());

    return lines.get(0);
  }

  public static PublicKey getPublicKey(String encodedPublicKey) throws NoSuchProviderException,
      NoSuchAlgorithmException, InvalidKeySpecException {
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    // Expects Base64 of an X.509 SubjectPublicKeyInfo encoding, the form encodePublicKey produces.
    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey));
    return keyFactory.generatePublic(pubKeySpec);
  }

  public static String encodePublicKey(PublicKey publicKey) {
    return Base64.getEncoder().encodeToString(publicKey.getEncoded());
  }

  public static String encrypt(PublicKey publicKey, String value) throws Exception {
    if (Objects.isNull(publicKey)) {
      throw new VaultException("PublicKey could not be null");
    }

    if (Objects.isNull(value)) {
      throw new VaultException("Credential could not be null");
    }

    // A new random IV and AES key are drawn on every call, so encrypting the same value twice
    // gives different output.
    byte [] valueBytes = value.getBytes("UTF-8");
    byte [] iv = new byte[GCM_IV_LENGTH];
    SecureRandom rand = new SecureRandom();
    rand.nextBytes(iv);

    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(128, rand);

    SecretKey aesKey = generator.generateKey();

    Cipher cipherAes = Cipher.getInstance("AES/GCM/NoPadding");
    GCMParameterSpec parameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
    cipherAes.init(Cipher.ENCRYPT_MODE, aesKey, parameterSpec);
    byte [] encryptedBytes = cipherAes.doFinal(valueBytes);

    // The payload is the IV followed by the ciphertext with the 16-byte tag appended; for the
    // 5-byte value "hello" that is 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
    ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encryptedBytes.length);
    byteBuffer.put(iv);
    byteBuffer.put(encryptedBytes);
    String encryptedCredential = Base64.getEncoder().encodeToString(byteBuffer.array());

    String encryptedAesKey = wrap(publicKey, aesKey);

    // The result is Base64 of the RSA-wrapped AES key, then the FIPS delimiter, then Base64 of the
    // payload.
    return String.join(EncryptMode.FIPS.getDelimiter(), encryptedAesKey, encryptedCredential);
  }

  private static String wrap(PublicKey publicKey, SecretKey value) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA");
    cipher.init(Cipher.WRAP_MODE, publicKey);
    byte[] encryptedBytes = cipher.wrap(value);
    return Base64.getEncoder().encodeToString(encryptedBytes);
  }

  public static String decrypt(PrivateKey privateKey, String encryptedValue) throws Exception {
    if (Objects.isNull(privateKey)) {
      throw new VaultException("PrivateKey could not be null");
    }

    // Null and empty input decrypt to an empty string instead of failing.
    if (encryptedValue == null || "".equals(encryptedValue)) {
      return "";
    }

    // try FIPS mode encryption first
    String[] encryptedValues = encryptedValue.split(EncryptMode.FIPS.getDelimiter(), 2);
    if (encryptedValues.length > 1) {
      String encryptedAesKey = encryptedValues[0];
      encryptedValue = encryptedValues[1];
      SecretKey originalKey = unwrap(privateKey, encryptedAesKey);

      Cipher cipherAes = Cipher.getInstance("AES/GCM/NoPadding");
      byte[] cipherMessage = Base64.getDecoder().decode(encryptedValue);
      // The first 12 bytes are the IV, and the rest, tag included, is decrypted; a wrong key or
      // altered bytes make doFinal throw.
      GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, cipherMessage, 0, GCM_IV_LENGTH);
      cipherAes.init(Cipher.DECRYPT_MODE, originalKey, spec);
      byte[] decryptedBytes = cipherAes.doFinal(cipherMessage, GCM_IV_LENGTH, cipherMessage.length - GCM_IV_LENGTH);
      return new String(decryptedBytes, "UTF-8");
    }

    encryptedValues = encryptedValue.split(EncryptMode.LEGACY.getDelimiter(), 2);
    // With neither delimiter present, the whole value is taken as one RSA ciphertext.
    if (encryptedValues.length == 1) {
      // assume short value
      return decryptShort(privateKey, encryptedValue);
    }

    String encryptedAesKey = encryptedValues[0];
    encryptedValue = encryptedValues[1];
    // In the legacy form the RSA-decrypted text is itself Base64 of the raw AES key bytes.
    String randomAesKey = decryptShort(privateKey, encryptedAesKey);

    byte[] decodedKey = Base64.getDecoder().decode(randomAesKey);
    SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

    // this is older type AES with padding
    Cipher cipherAes = Cipher.getInstance("AES");
    // "AES" with no mode names the provider's default transformation, which must match how the
    // legacy values were written.
    cipherAes.init(Cipher.DECRYPT_MODE, originalKey);
    byte [] decryptedBytes = cipherAes.doFinal(Base64.getDecoder().decode(encryptedValue.getBytes("UTF-8") ));

    return new String(decryptedBytes, "UTF-8");
  }

  private static String decryptShort(PrivateKey privateKey, String encryptedValue) throws Exception {
    if (Objects.isNull(privateKey)) {
      throw new VaultException("PrivateKey could not be null");
    }

    // PKCS#1 v1.5 padding in a single RSA operation, so a value in this form must fit one RSA
    // block.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, privateKey);
    byte[] encryptedBytes = Base64.getDecoder().decode(encryptedValue);
    byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
    return new String(decryptedBytes, "UTF-8");
  }

  private static SecretKey unwrap(PrivateKey privateKey, String encryptedValue) throws Exception {
    if (Objects.isNull(privateKey)) {
      throw new VaultException("PrivateKey could not be null");
    }

    Cipher cipher = Cipher.getInstance("RSA");
    cipher.init(Cipher.UNWRAP_MODE, privateKey);
    byte[] encryptedValueBytes = Base64.getDecoder().decode(encryptedValue);
    // The unwrapped key is typed as an AES secret key so the GCM cipher can use it.
    SecretKey aesKey = (SecretKey) cipher.unwrap(encryptedValueBytes, "AES", Cipher.SECRET_KEY);
    return aesKey;
  }

}
