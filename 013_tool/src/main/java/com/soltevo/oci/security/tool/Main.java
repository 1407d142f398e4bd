/*
 * Refuses non-privileged users with exit status 1, then opens the interactive Shell if "-i"
 * appears anywhere in the arguments, and otherwise passes all arguments to AcqCmdLine.
 */
package com.soltevo.oci.security.tool;

import com.soltevo.oci.security.tool.cmdline.AcqCmdLine;
import com.soltevo.oci.security.tool.shell.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main {

    public static void main(String[] args) {
        if (!CommonUtils.isPrivilegedUser()) {
            System.out.println("Access is denied.");
            System.exit(1);
        }

        List<String> argsList = new ArrayList<>(Arrays.asList(args));

        if (argsList.contains("-i")) {
            new Shell().start();
        } else {
            AcqCmdLine.handle(args);
        }
    }

}
