/*
 * Common base for the stores that BPN trees are exported from and imported into; the first
 * command-line argument chooses the store type. initializeBpnStore hands the remaining arguments
 * to that type's parser. The legacy initializers build a source or a target from launch parameters
 * by sending matching option arrays through the same parsers. Subclasses supply exportBpns and
 * importBpns; the public exportBpns() calls the protected one with the stored path and
 * approvedOnly flag.
 */
package com.alnedor.bpmn_exporter.BpnStores;

import com.alnedor.bpmn_exporter.BpmnExporter;
import com.alnedor.bpmn_exporter.BpnTreeNode;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BpnStore {
    public final String domain;
    public final String path;
    /**
     * Package-visible so that subclasses can change it; it defaults to true and the no-argument
     * exportBpns passes it on.
     */
    boolean approvedOnly = true;

    BpnStore(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    @NotNull
    public static final BpnStore initializeBpnStore(String... args) throws Exception {
        if (args.length == 0) throw new Exception("No arguments.");

        // Every argument after the store type goes to that type's parser; with a single argument
        // this array is empty.
        final String[] subrange = Arrays.copyOfRange(args, 1, args.length);
        // The store type ignores case, and "folder", "file" and "filesystem" all select the
        // filesystem store.
        switch (args[0].toLowerCase()) {
            case "amelia":
                return AmeliaBpnStore.initializeAmeliaBpnStore(subrange);
            case "folder":
            case "file":
            case "filesystem":
                return FilesystemBpnStore.initializeFilesystemBpnStore(subrange);
            case "zip":
                return ZipBpnStore.initializeZipBpnStore(subrange);
            default:
                throw new Exception("Unknown BPN store type: " + args[0]);
        }
    }

    @NotNull
    public static final BpnStore initializeLegacySource(@NotNull BpmnExporter.LaunchParams launchParams) throws Exception {
        // No status option is passed, so a legacy source exports approved revisions only. A null
        // folderFilter ends up as the last array element, and the parser turns it into the empty
        // path.
        return AmeliaBpnStore.initializeAmeliaBpnStore(
                "--url", launchParams.url, "--domain", launchParams.domainCode,
                "--username", launchParams.username, "--password", launchParams.password,
                "--path", launchParams.folderFilter);
    }

    @NotNull
    public static final BpnStore initializeLegacyTarget(@NotNull BpmnExporter.LaunchParams launchParams) {
        return FilesystemBpnStore.initializeFilesystemBpnStore(
                "--pathRoot", launchParams.outputFolder
        );
    }

    @NotNull
    public BpnTreeNode exportBpns() throws Exception {
        return exportBpns(path, approvedOnly);
    }

    @NotNull
    protected abstract BpnTreeNode exportBpns(@NotNull String path, boolean approvedOnly, Object... params) throws Exception;

    @NotNull
    public abstract BpnTreeNode importBpns(@NotNull BpnTreeNode rootNode, @Nullable BpnTreeNode rootInDestination, Object... params) throws Exception;
}
