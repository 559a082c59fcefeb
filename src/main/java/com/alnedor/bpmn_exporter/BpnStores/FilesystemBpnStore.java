/*
 * Stores BPNs as .bpmn files in a folder tree under a root path. initializeFilesystemBpnStore
 * turns command-line style flags into a store. importBpns writes the revision nodes of a source
 * tree below a destination folder, optionally wiping it first and optionally putting each file
 * under its revision folder, and records a timestamped file list. It then rereads that folder
 * through exportBpns, so the returned tree shows what is really on disk. readFromDisk walks
 * folders recursively and gives every node a "root/"-prefixed path that uses '/' as separator,
 * whatever the platform.
 */
package com.alnedor.bpmn_exporter.BpnStores;

import com.alnedor.bpmn_exporter.BpnDiskFileNode;
import com.alnedor.bpmn_exporter.BpnFolderNode;
import com.alnedor.bpmn_exporter.BpnRevisionNode;
import com.alnedor.bpmn_exporter.BpnTreeNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemBpnStore extends BpnStore {
    private final static Logger log = LoggerFactory.getLogger(FilesystemBpnStore.class);
    /**
     * Matches a last path part ending in underscore, digits, hyphen, digits, so "Order_1-0"
     * matches and is named "Order", while "Order" or "Order_1" keep their full text as name.
     */
    private static final Pattern NAME_HAS_REVISION_PATTERN = Pattern.compile(".*_\\d+-\\d+");
    /**
     * Timestamp for file list names, from year down to second, each field separated by an
     * underscore.
     */
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /**
     * When true, importBpns deletes the whole destination folder recursively before writing.
     */
    private final boolean cleanImport;
    /**
     * Always ends with File.separator, because the constructor appends one when missing; every
     * resolved path is placed under it.
     */
    private final String pathRoot;
    private boolean revisioned;

    /**
     * The base class gets no domain and the same normalised root as its path, so this.path and
     * pathRoot start out equal. For example "/data/bpns" becomes "/data/bpns/".
     */
    private FilesystemBpnStore(String pathRoot, boolean cleanImport, boolean revisioned) {
        super(null, (pathRoot.endsWith(File.separator) ? pathRoot : pathRoot + File.separator));
        this.pathRoot = (pathRoot.endsWith(File.separator) ? pathRoot : pathRoot + File.separator);
        this.cleanImport = cleanImport;
        this.revisioned = revisioned;
    }

    public static void printHelp() {
        // Each '%' stands for a line break and is replaced when printed, so a literal percent sign
        // in this text would also become a line break.
        String help = "Source/target parameters for type \"folder\":%" +
                "%" +
                "\t-p\t--path\t\tThe path from/to you want to im/export. REQUIRED%" +
                "%" +
                "Target only parameters for type \"folder\":%" +
                "%" +
                "\t-c\t--clean\t\tDeletes the content of the target folder before exporting into it. OPTIONAL FLAG, if left alone, BPNs in the folder will be overwritten, but older BPNs that are no longer present in the source will not be deleted.%" +
                "\t-r\t--revisioned\tBPN files will be saved in a subfolder with their revision (e.g. instead of /folder/bpnName.bpmn, they will be saved as /folder/bpnName/1.0/bpnName.bpmn.)OPTIONAL FLAG, designed to be used in conjunction with the --status ALL source option of the Amelia source, but can be used without it too (it's your funeral)." +
                "%" +
                "%" +
                "Example as a source:%" +
                "\t--source folder --path C:\\Customer\\BPNs%" +
                "Example as a target:%" +
                "\t--target folder --path C:\\Customer\\BPNs --clean%";
        System.out.println(help.replace("%", System.lineSeparator()));
    }

    @org.jetbrains.annotations.NotNull
    private static String ensureFolder(String folderPath) throws IOException {
        File folder = new File(folderPath);
        ensureFolder(folder);
        return folder.getAbsolutePath();
    }

    /**
     * Missing folders are created with all parents; an existing directory is accepted as is; an
     * existing plain file gives IllegalArgumentException and a failed mkdirs gives IOException.
     */
    private static void ensureFolder(File folder) throws IOException {
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("Could not create folder " + folder.getAbsolutePath());
            }
        } else if (!folder.isDirectory()) {
            throw new IllegalArgumentException("The folder path " + folder.getAbsolutePath() + " points to a file.");
        }
    }

    @org.jetbrains.annotations.NotNull
    static FilesystemBpnStore initializeFilesystemBpnStore(String... args) {
        String pathRoot = "";
        boolean cleanImport = false;
        boolean revisioned = false;
        for (int i = 0; i < args.length; i++) {
            String current = args[i];
            String next = (i < args.length - 1 ? args[i + 1] : null);

            switch (current.toLowerCase()) {
                case "-p":
                case "--path":
                case "--pathroot":
                    pathRoot = next == null ? "" : next;
                    i++;
                    break;
                case "-c":
                case "--clean":
                case "--cleanimport":
                    cleanImport = true;
                    break;
                case "-r":
                case "--revisioned":
                    revisioned = true;
                    break;
                default:
                    log.warn("Unknown argument: " + current);
            }
        }

        // Without a path the root would become a lone separator, the filesystem root.
        if (pathRoot.isEmpty())
            throw new IllegalArgumentException("Missing arguments: Path (-p/--path)");

        return new FilesystemBpnStore(pathRoot, cleanImport, revisioned);
    }

    @org.jetbrains.annotations.NotNull
    private static String normalizeFilter(String folderFilter) {
        if (folderFilter == null) {
            folderFilter = "root/";
        } else if (!folderFilter.startsWith("root/")) {
            if (folderFilter.startsWith("/")) {
                folderFilter = "root" + folderFilter;
            } else {
                folderFilter = "root/" + folderFilter;
            }
        }
        return folderFilter;
    }

    /**
     * Writes filelist_<domain>_<timestamp>.txt into the output folder. Entries are joined with
     * "\n" and there is no trailing newline; an existing file of the same name is overwritten.
     */
    private static void writeFileList(String outputFolderPath, String domainCode, List<String> fileList) throws IOException {
        String fileListName = outputFolderPath + File.separator + "filelist_" + domainCode + "_" + fileDateFormat.format(new Date()) + ".txt";
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileListName))) {
            writer.write(String.join("\n", fileList));
            writer.flush();
        }
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BpnTreeNode importBpns(@org.jetbrains.annotations.NotNull BpnTreeNode rootNode, @org.jetbrains.annotations.Nullable BpnTreeNode rootInDestination, Object... params) throws Exception {
        List<BpnRevisionNode> bpnRevisionNodes = rootNode.getRevisionNodes();

        String domainCode, folderFilter;
        if (params.length == 0 || params[0] == null || !(String.class.isInstance(params[0]))) {
            // Falls back to the domain of the first revision node, or to "" when there are none.
            domainCode = bpnRevisionNodes.size() > 0 ? String.valueOf(bpnRevisionNodes.get(0).domain) : "";
        } else {
            domainCode = (String) params[0];
        }


        folderFilter = null;
        if (params.length > 1 && params[1] != null && String.class.isInstance(params[1])) {
            if (!params[1].equals("root")) {
                folderFilter = (String) params[1];
            }
        }

        // The destination is rootInDestination's path if it is given, else the store path, else
        // pathRoot.
        String path = rootInDestination == null ? this.path : rootInDestination.path;

        if (path == null) {
            path = this.path == null ? this.pathRoot : this.path;
        }

        // Relative or foreign paths are re-rooted. With root "/data/bpns/", "sub" and "/sub" both
        // become "/data/bpns/sub".
        if (!path.startsWith(this.pathRoot)) {
            path = this.pathRoot + path.substring(path.startsWith(File.separator) ? 1 : 0);
        }

        if (cleanImport) {
            File destinationFolder = new File(path);
            org.apache.commons.io.FileUtils.deleteDirectory(destinationFolder);
        }

        // Written files are read back from disk, so without the clean flag the result also holds
        // older files already in the folder.
        writeBpnsToFolder(bpnRevisionNodes, folderFilter, path, domainCode, revisioned);
        return exportBpns(path, false);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    protected BpnTreeNode exportBpns(@org.jetbrains.annotations.Nullable String path, boolean approvedOnly, Object... params) throws Exception {
        if (path == null) {
            path = this.path == null ? this.pathRoot : this.path;
        }

        if (!path.startsWith(this.pathRoot)) {
            path = this.pathRoot + path.substring(path.startsWith(File.separator) ? 1 : 0);
        }

        BpnTreeNode onDisk = readFromDisk(path);
        onDisk.pruneFolders();
        return onDisk;
    }

    private String getSavePath(String outputFolderPath, boolean revisioned, BpnRevisionNode bpn) throws IOException {
        // In revisioned mode the node's path, which ends in the revision if it has one, is used as
        // the folder, otherwise the containing folder. The leading "root" of the node path is then
        // replaced by the output folder.
        String saveTo = outputFolderPath + (revisioned ? bpn.path : bpn.getContainingFolder()).substring("root".length()).replace("/", File.separator);
        File folder = new File(saveTo);
        // The containment check runs before ensureFolder, so no folder is created for a node path
        // that resolves outside the output folder, for example through ".." segments. For example,
        // with output "/out", non-revisioned mode, containing folder "root/a/b" and name "Order",
        // the result is "/out/a/b/Order.bpmn".
        ensureWithinFolder(outputFolderPath, new File(folder, bpn.name + ".bpmn"));
        ensureFolder(folder);
        saveTo += File.separator + bpn.name + ".bpmn";
        return saveTo;
    }

    /**
     * Canonical paths resolve "." and "..". The base gets a trailing separator so that, with base
     * "/out", a target "/out2/x" does not pass as a prefix match.
     */
    private static void ensureWithinFolder(String outputFolderPath, File file) throws IOException {
        String base = new File(outputFolderPath).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = file.getCanonicalPath();
        if (!target.startsWith(basePrefix)) {
            throw new IOException("The BPN path " + file.getPath() + " resolves outside of the output folder " + base);
        }
    }

    @org.jetbrains.annotations.NotNull
    private BpnTreeNode readFromDisk(@org.jetbrains.annotations.NotNull String rootPath) throws java.io.FileNotFoundException, IllegalArgumentException {
        // The trailing separator makes the substring in the recursive call start after it, so the
        // top node gets path "root/" and an empty name.
        if (!rootPath.endsWith(File.separator))
            rootPath += File.separator;

        return readFromDisk(rootPath, rootPath);
    }

    @org.jetbrains.annotations.NotNull
    private BpnTreeNode readFromDisk(@org.jetbrains.annotations.NotNull String rootPath, @org.jetbrains.annotations.NotNull String currentPath) throws java.io.FileNotFoundException, IllegalArgumentException {
        File currentFolder = checkFolder(rootPath, currentPath);

        BpnTreeNode output = new BpnFolderNode();
        output.path = ("root/" + currentPath.substring(rootPath.length())).replace(File.separator, "/");
        output.name = output.path.substring(output.path.lastIndexOf('/') + 1);

        String[] items = currentFolder.list();
        // File.list returns null on an I/O error; the folder is then returned without children.
        if (items == null) {
            return output;
        }
        for (String item : items) {
            String itemPath = (currentPath.endsWith(File.separator) ? currentPath : currentPath + File.separator) + item;
            if (item.endsWith(".bpmn")) {
                BpnDiskFileNode fileNode = new BpnDiskFileNode(itemPath);
                // The path drops the extension, so "/in/a/Order_1-0.bpmn" gives
                // "root/a/Order_1-0", which the pattern below turns into the name "Order".
                fileNode.path = ("root/" + itemPath.substring(rootPath.length())).replace(File.separator, "/").replace(".bpmn", "");
                String lastPathPart = fileNode.path.substring(fileNode.path.lastIndexOf('/') + 1);
                if (NAME_HAS_REVISION_PATTERN.matcher(lastPathPart).matches()) {
                    fileNode.name = lastPathPart.substring(0, lastPathPart.lastIndexOf('_'));
                } else {
                    fileNode.name = lastPathPart;
                }

                output.addChild(fileNode);
            } else {
                if (new File(itemPath).isDirectory()) {
                    BpnTreeNode folderNode = readFromDisk(rootPath, itemPath);
                    output.addChild(folderNode);
                }
            }
        }

        return output;
    }

    @org.jetbrains.annotations.NotNull
    private static File checkFolder(@org.jetbrains.annotations.NotNull String rootPath, @org.jetbrains.annotations.NotNull String currentPath) throws java.io.FileNotFoundException {
        File currentFolder = new File(currentPath);
        if (!currentFolder.exists()) {
            throw new java.io.FileNotFoundException("The specified path (" + rootPath + ") is not found.");
        }
        if (!currentFolder.isDirectory()) {
            throw new IllegalArgumentException("The specified path (" + rootPath + ") does not point to a folder.");
        }
        return currentFolder;
    }

    /**
     * Only nodes whose path starts with the normalised filter are written. The match is textual,
     * so filter "root/a" also takes "root/ab". The file list is written even when nothing matched.
     */
    private void writeBpnsToFolder(List<BpnRevisionNode> bpns, String folderFilter, String outputFolderPath, String domainCode, boolean revisioned) throws IOException, IllegalArgumentException {
        log.info("Writing files to " + outputFolderPath + "...");
        int current = 1;
        String usedFilter = normalizeFilter(folderFilter);
        List<BpnRevisionNode> filtered = bpns.stream().filter(p -> p.path.startsWith(usedFilter)).collect(Collectors.toList());
        List<String> fileList = new ArrayList<>();
        // From here on the output path is absolute, so the file list records absolute file paths.
        outputFolderPath = ensureFolder(outputFolderPath);
        for (BpnRevisionNode bpn : filtered) {
            log.info(String.format("Writing %d of %d (%s)...", current, filtered.size(), bpn.path + "/" + bpn.name));

            String saveTo = getSavePath(outputFolderPath, revisioned, bpn);
            bpn.writeContent(new FileOutputStream(saveTo));
            fileList.add(saveTo);

            log.info("Done.");
            current++;
        }

        writeFileList(outputFolderPath, domainCode, fileList);
    }
}
