/*
 * Unpacks a vault backup zip into a freshly cleared directory, extracting only entries that match
 * the given pattern. On Linux it then gives the target's parent the owner and group of the live
 * acquisition vault directory.
 */
package com.soltevo.oci.security.tool.handlers;

import com.soltevo.oci.platform.common.util.FileUtil;
import com.soltevo.oci.security.tool.CommonUtils;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.IOException;
import java.nio.file.Path;

public class HandlerUtils {

    private HandlerUtils() {}

    public static void restoreVaultBackupZip(Path vaultBackupZipPath, Path targetDir) throws IOException {
        CommonUtils.deleteDir(targetDir);
        String tmpDirStr = targetDir.toFile().getAbsolutePath();
        FileUtil.fromZip(vaultBackupZipPath.toFile().getAbsolutePath(), tmpDirStr, ".*[vault|VAULT]\\..*");
        if (SystemUtil.isLinux()) {
            Path vaultDir = SystemUtil.getAuVaultDir();
            CommonUtils.setOcisysOwner(targetDir.getParent(), CommonUtils.getOwner(vaultDir), CommonUtils.getGroup(vaultDir));
        }
    }

}
