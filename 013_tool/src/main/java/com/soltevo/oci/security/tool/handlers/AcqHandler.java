/*
 * Rotates, restores, resets and upgrades the acquisition unit's vault. Rotation and restore first
 * build or unpack a new vault in a temp directory. replace() then re-encrypts the acquisition
 * server's datasource password attributes from the current vault's key to the new vault's key and
 * copies selected entries across from the current vault. Finally it swaps the new directory into
 * the vault location, keeping a backup under the "AcqSecurityBackup" prefix. Upgrade unpacks a
 * backup and swaps it in with no re-encoding or copying. put, remove and registerKeyRetrieveScript
 * act directly on the current vault from CommonUtils.getAuVault().
 */
package com.soltevo.oci.security.tool.handlers;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSessionEjbHttpClient;
import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultBuilder;
import com.soltevo.oci.common.vault.VaultException;
import com.soltevo.oci.common.vault.VaultFactory;
import com.soltevo.oci.security.tool.CommonUtils;
import com.soltevo.oci.security.tool.cmdline.Utils;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AcqHandler implements NodeHandler {

    private static final Logger logger = LogManager.getLogger(AcqHandler.class);


    /**
     * Builds a new vault whose key pair is managed externally through the given ids and script,
     * then replaces the current vault with it, carrying over the old entries apart from those
     * starting with "KM_".
     */
    public void reKey(String publicKeyId, String privateKeyId, File script, String scriptHash) throws Exception {
        logger.info("Rotating key using external key, public key id {}, private key id {}, script {}, script hash {}.", publicKeyId, privateKeyId, script != null ? script.getAbsolutePath() : "", scriptHash);
        Path newVaultDir = createNewVaultDir();
        Path javaHome = Paths.get(SystemUtil.getCloudInsightJavaHome());
        new VaultBuilder(newVaultDir, javaHome.toFile()).withExternalKeyManagement(publicKeyId, privateKeyId, script, scriptHash).build();
        replace(newVaultDir, true);
    }

    /**
     * Same flow as the external variant, but the new vault creates its own key pair.
     */
    public void reKey() throws Exception {
        logger.info("Rotating key using internal key.");
        Path newVaultDir = createNewVaultDir();
        Path javaHome = Paths.get(SystemUtil.getCloudInsightJavaHome());
        new VaultBuilder(newVaultDir, javaHome.toFile()).build();
        replace(newVaultDir, true);
    }

    /**
     * Changes a setting on the current vault only; no new vault is built and nothing is
     * re-encoded.
     */
    public void registerKeyRetrieveScript(String scriptPath) {
        CommonUtils.getAuVault().setExternalKeyRetrievalScript(new File(scriptPath));
    }

    @NotNull
    private static Path createNewVaultDir() throws IOException {
        Path tmpDir = SystemUtil.getTmpDir();
        Path newVaultDir = tmpDir.resolve("vault-new");
        if (newVaultDir.toFile().exists()) {
            CommonUtils.deleteDir(newVaultDir);
        }
        return newVaultDir;
    }

    /**
     * Datasource passwords are re-encrypted on the server before the swap, so if reEncodeData
     * throws, the current vault stays in place. With preserveOldVaultEntries true (rekey), all old
     * entries except "KM_" ones are copied. With false (restore), the restored contents are kept
     * and only pending keystore and truststore passwords are added.
     */
    private void replace(Path newVaultDir, boolean preserveOldVaultEntries) throws Exception {
        Vault newVault = VaultFactory.getVault(newVaultDir);
        long dataFailed = reEncodeData(newVault);
        if (preserveOldVaultEntries) {
            Utils.copyEntriesFromOldVault(CommonUtils.getAuVault(), newVault);
        } else {
            // Only the pending keystore/truststore passwords are carried over into a restored vault
            Vault auVault = CommonUtils.getAuVault();
            auVault.listKeys().stream()
                    .filter(key -> key.startsWith("keystore_new_password") || key.startsWith("truststore_new_password"))
                    .forEach(key -> newVault.store(key, auVault.get(key)));
        }
        // Failed re-encodings do not stop the swap; the operator is only warned. For example, 2
        // undecryptable attributes print "re-encoding of 2 password(s) failed".
        if (dataFailed > 0) {
            System.out.println();
            System.out.printf("Warning: acquisition encryption keys re-keyed. However, re-encoding of %s password(s) failed.%n"
                    , dataFailed);
            System.out.println("Datasource passwords will need to be re-entered.");
        }
        CommonUtils.swapVault(SystemUtil.getAuVaultDir(), getBackupRootDir(), newVaultDir, "AcqSecurityBackup");
    }

    /**
     * Recipher the encryption used for datasource passwords.
     *
     * @param newVault new vault, with key pair into which new vault-data should be encrypted
     * @return count of any password-attribute values which could not be re-ciphered
     * @throws Exception if the server does not accept the re-keyed data after all retries
     */
    private long reEncodeData(Vault newVault) throws Exception {
        // Makes up to 4 attempts. Each attempt uses a fresh client and a fresh unit-id lookup, and
        // waits 5 seconds after the server rejects a submission.
        Vault currentVault = CommonUtils.getAuVault();
        for (int i = 0; i < 4; i++) {
            AcquisitionServerSessionEjbHttpClient acquisitionServer = new AcquisitionServerSessionEjbHttpClient(CommonUtils.getServerUrl());
            Long auId = getAcquisitionUnitId();
            // Null means the server knows no acquisition unit for this unit's UUID.
            if (auId == null) {
                // Nothing to re-encode
                return 0;
            }
            // The server returns the attributes encrypted for the current vault's public key,
            // grouped by datasource id and then by attribute name.
            Map<Long, Map<String, DataSourceAttribute>> dsIdToAttributes = acquisitionServer.rekeyDatasources(auId, currentVault.getPublicKey().getEncoded());
            // The filter rewrites each attribute in place as the stream runs. count() gives the
            // number of attributes that neither vault could decrypt; those keep their old value.
            long failedAttributesCount = dsIdToAttributes.values().stream()
                    .flatMap(nameToAttribute -> nameToAttribute.values().stream())
                    .filter(attribute -> {
                        String oldEncryptedData = attribute.getValue();
                        boolean decryptFailed = false;
                        String decryptedData = "";
                        try {
                            decryptedData = currentVault.decrypt(oldEncryptedData);
                        } catch (VaultException e) {
                            try {
                                //try again using the new (now backup) key, maybe it had already been re-keyed in a previous rekey
                                decryptedData = newVault.decrypt(oldEncryptedData);
                            } catch (VaultException e2) {
                                decryptFailed = true;
                            }
                        }
                        if (decryptFailed) { //neither key works, just leave the pw data as is
                            attribute.setValue(oldEncryptedData);
                        } else {
                            //encrypt with the new public key
                            String newEncyptedData = newVault.encrypt(decryptedData);
                            attribute.setValue(newEncyptedData);
                        }
                        return decryptFailed;
                    }).count();
            // Sends the rewritten map together with the new public key. A false result means the
            // server did not accept it, so the next attempt fetches the data again.
            if (acquisitionServer.rekeyDatasources(auId, newVault.getPublicKey().getEncoded(), dsIdToAttributes)) {
                return failedAttributesCount;
            } else {
                Thread.sleep(5000);
            }
        }
        // Reached once all 4 submissions have been rejected.
        throw new Exception("Server timeout during acquisition rekey");
    }

    /**
     * Looks up the unit by the UUID from CommonUtils.getAuUuid() and returns null rather than
     * throwing when no unit is found.
     */
    private Long getAcquisitionUnitId() throws Exception {
        AcquisitionServerSessionEjbHttpClient acquisitionServer = new AcquisitionServerSessionEjbHttpClient(CommonUtils.getServerUrl());
        AcquisitionUnit acquisitionUnit = acquisitionServer.getAcquisitionUnitByUuid(CommonUtils.getAuUuid());
        if (acquisitionUnit == null) {
            return null;
        }
        return acquisitionUnit.getId();
    }

    public void put(String key, String value) {
        CommonUtils.getAuVault().store(key, value);
    }

    public void remove(String key) {
        CommonUtils.getAuVault().remove(key);
    }

    @Override
    public Path getVaultDir() {
        return SystemUtil.getAuVaultDir();
    }

    @Override
    public String getBackupPrefix() {
        return "AcqSecurityBackup";
    }

    @Override
    public void restoreVault(Path vaultBackupPath) throws Exception {
        // Unpacks the archive into tmp/vault-restore, finds the directory holding the vault file,
        // and replaces the current vault without keeping its entries.
        Path tmpDir = SystemUtil.getTmpDir().resolve("vault-restore");
        HandlerUtils.restoreVaultBackupZip(vaultBackupPath, tmpDir);

        replace(getNewVaultDir(tmpDir), false);
    }

    @Override
    public void resetVault() throws Exception {
        // A reset is a restore from the default vault archive in the install's securityadmin
        // directory.
        Path defaultSettingFile = Paths.get(SystemUtil.getCloudInsightHome(), "securityadmin",
                "cloudinsights-default-acq-vault.zip");
        restoreVault(defaultSettingFile);
    }

    @Override
    public Path getBackupRootDir() {
        if (SystemUtil.isWindows()) {
            return Paths.get(SystemUtil.getAuRuntimeDir());
        }
        // On other platforms the backup root is the parent of the runtime directory
        return Paths.get(SystemUtil.getAuRuntimeDir()).getParent();
    }

    @Override
    public String serviceName() {
        if (SystemUtil.isEmu()) {
            return "Ethernet";
        } else {
            return "Acquisition";
        }
    }

    @Override
    public void upgrade(Path vaultBackupPath) throws Exception {
        Path tmpDir = SystemUtil.getTmpDir().resolve("vault-restore");
        HandlerUtils.restoreVaultBackupZip(vaultBackupPath, tmpDir);
        Path newVaultDir = getNewVaultDir(tmpDir);
        CommonUtils.swapVault(SystemUtil.getAuVaultDir(), getBackupRootDir(), newVaultDir, "AcqSecurityBackup");
    }

    /**
     * Depth-first search. A directory's children are visited in listFiles order, and the first hit
     * is returned. A file whose name starts with "vault." in any case yields its canonical parent,
     * e.g. tmp/vault-restore/a/vault.data gives the canonical path of tmp/vault-restore/a. Null
     * when nothing matches.
     */
    public static Path getNewVaultDir(Path tmpDir) throws IOException {
        if (tmpDir.toFile().isDirectory()) {
            // returns the first directory found that holds a vault file
            File[] files = tmpDir.toFile().listFiles();
            for (File file : files == null ? new File[0] : files) {
                Path newVaultDir = getNewVaultDir(file.toPath());
                if (newVaultDir != null) {
                    return newVaultDir;
                }
            }
        } else {
            if (tmpDir.getFileName().toString().toLowerCase().startsWith("vault.")) {
                return tmpDir.getParent().toFile().getCanonicalFile().toPath();
            }
        }
        return null;
    }
}
