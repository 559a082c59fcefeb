/*
 * Stores BPNs as entries of a single zip archive, which can be base64-encoded as a whole.
 * importBpns writes the filtered revision nodes as entries plus a file list entry, replacing the
 * archive. It then reads the archive back through exportBpns from the store's configured
 * subfolder. readFromZip streams the entries, loads each .bpmn entry's content while the stream is
 * positioned on it, and hangs the entry under folder nodes obtained from the root node. The base64
 * flag wraps both the reading and the writing stream.
 */
package com.alnedor.bpmn_exporter.BpnStores;

import com.alnedor.bpmn_exporter.BpnFolderNode;
import com.alnedor.bpmn_exporter.BpnRevisionNode;
import com.alnedor.bpmn_exporter.BpnTreeNode;
import com.alnedor.bpmn_exporter.BpnZipEntryNode;
import com.alnedor.bpmn_exporter.ZipContentSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipBpnStore extends BpnStore {
    private final static Logger log = LoggerFactory.getLogger(ZipBpnStore.class);
    /**
     * Same naming rule as for disk files: "Order_1-0" yields the name "Order".
     */
    private static final Pattern NAME_HAS_REVISION_PATTERN = Pattern.compile(".*_\\d+-\\d+");
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /**
     * Location of the archive on disk, used for both reading and writing.
     */
    private final String filePath;
    /**
     * When true, the whole archive file is base64 text instead of raw zip bytes.
     */
    private final boolean base64;
    private boolean revisioned;
    /**
     * The base class gets no domain; path is the subfolder prefix inside the archive and defaults
     * to "".
     */
    private ZipBpnStore(String filePath, String path, boolean revisioned, boolean base64) {
        super(null, path);
        this.filePath = filePath;
        this.revisioned = revisioned;
        this.base64 = base64;
    }

    public static void printHelp() {
        // Each '%' stands for a line break and is replaced when printed.
        String help = "Source/target parameters for type \"zip\":%" +
                "%" +
                "\t-f\t--file\t\tThe path to the zip from/to you want to im/export. REQUIRED%" +
                "\t-b\t--base64\t\tWhether the file is base64-encoded (or whether it should be). OPTIONAL FLAG%" +
                "\t-p\t--path\t\tThe subfolder within the zip to read from. OPTIONAL%" +
                "%" +
                "Target only parameters for type \"zip\":%" +
                "%" +
                "\t-r\t--revisioned\tBPN files will be saved in a subfolder with their revision (e.g. instead of /folder/bpnName.bpmn, they will be saved as /folder/bpnName/1.0/bpnName.bpmn.)OPTIONAL FLAG, designed to be used in conjunction with the --status ALL source option of the Amelia source, but can be used without it too (it's your funeral)." +
                "%" +
                "%" +
                "Example as a source:%" +
                "\t--source zip --file C:\\Customer\\BPNs.zip%" +
                "Example as a target:%" +
                "\t--target zip --file C:\\Customer\\BPNs.zip%";
        System.out.println(help.replace("%", System.lineSeparator()));
    }

    @org.jetbrains.annotations.NotNull
    static ZipBpnStore initializeZipBpnStore(String... args) {
        String filePath = "";
        boolean revisioned = false;
        boolean base64 = false;
        String path = "";
        for (int i = 0; i < args.length; i++) {
            String current = args[i];
            String next = (i < args.length - 1 ? args[i + 1] : null);

            switch (current.toLowerCase()) {
                case "-f":
                case "--file":
                case "--filepath":
                    filePath = next == null ? "" : next;
                    i++;
                    break;
                case "-c":
                case "--clean":
                case "--cleanimport":
                    break;
                case "-r":
                case "--revisioned":
                    revisioned = true;
                    break;
                case "-b":
                case "--b64":
                case "--base64":
                    base64 = true;
                    break;
                case "-p":
                case "--path":
                    path = next == null ? "" : next;
                    i++;
                    break;
                default:
                    log.warn("Unknown argument: " + current);
            }
        }

        return new ZipBpnStore(filePath, path, revisioned, base64);
    }

    @Override
    public @org.jetbrains.annotations.NotNull BpnTreeNode importBpns(@org.jetbrains.annotations.NotNull BpnTreeNode rootNode, @org.jetbrains.annotations.Nullable BpnTreeNode rootInDestination, Object... params) throws Exception {
        // Parameters are read as in the folder store: params[0] is the domain code, params[1] the
        // folder filter, and "root" or non-String values mean none.
        List<BpnRevisionNode> bpnRevisionNodes = rootNode.getRevisionNodes();

        String domainCode, folderFilter;
        if (params.length == 0 || params[0] == null || !(String.class.isInstance(params[0]))) {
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

        writeBpnsToZip(bpnRevisionNodes, folderFilter, domainCode, revisioned);
        // The archive is reread from the store's own path, so the result shows every .bpmn entry
        // under that prefix.
        return exportBpns(this.path, false);
    }

    @Override
    protected @org.jetbrains.annotations.NotNull BpnTreeNode exportBpns(@org.jetbrains.annotations.NotNull String path, boolean approvedOnly, Object... params) throws Exception {
        BpnTreeNode onDisk = readFromZip(path);
        onDisk.pruneFolders();
        return onDisk;
    }

    /**
     * Only entries whose name starts with filterPath are taken. The top node gets path "root/" +
     * filterPath, so "a/b" gives name "b" and "" gives an empty name. Directory entries and
     * entries not ending in .bpmn, such as the file list, are skipped.
     */
    private BpnTreeNode readFromZip(@org.jetbrains.annotations.NotNull String filterPath) throws IOException, IllegalArgumentException {
        File zipFile = new File(filePath);
        if (!zipFile.exists()) {
            throw new FileNotFoundException("The specified file (" + filePath + ") is not found.");
        }
        if (zipFile.isDirectory()) {
            throw new IllegalArgumentException("The specified path (" + filePath + ") points to a folder.");
        }

        BpnTreeNode output = new BpnFolderNode();
        output.path = "root/" + filterPath;
        output.name = output.path.substring(output.path.lastIndexOf('/') + 1);

        try (ZipInputStream zipInputStream = openZipInput(zipFile)) {
            ZipEntry entry;
            while (null != (entry = zipInputStream.getNextEntry())) {
                if (!entry.isDirectory() && entry.getName().startsWith(filterPath)) {
                    // entry names are already full paths within the zip, including the filter prefix
                    String itemPath = entry.getName();
                    if (entry.getName().endsWith(".bpmn")) {
                        BpnZipEntryNode entryNode = new BpnZipEntryNode();
                        // Entry "a/Order_2-1.bpmn" gives path "root/a/Order_2-1" and name "Order".
                        entryNode.path = ("root/" + itemPath).replace(".bpmn", "");
                        String lastPathPart = entryNode.path.substring(entryNode.path.lastIndexOf('/') + 1);
                        if (NAME_HAS_REVISION_PATTERN.matcher(lastPathPart).matches()) {
                            entryNode.name = lastPathPart.substring(0, lastPathPart.lastIndexOf('_'));
                        } else {
                            entryNode.name = lastPathPart;
                        }

                        // Content must be read now, while the stream is positioned on this entry;
                        // the next getNextEntry moves past its data.
                        entryNode.getContent(ZipContentSource.forEntry(entry, zipInputStream));

                        BpnTreeNode containingNode = output.ensureContainingFolderExists(entryNode);
                        containingNode.addChild(entryNode);
                    }
                }
            }
        }

        return output;
    }

    /**
     * With base64 on, the file is decoded on the fly before the zip reader sees it; entry names
     * are read as UTF-8.
     */
    private ZipInputStream openZipInput(File zipFile) throws FileNotFoundException {
        InputStream fileStream;
        if (base64) {
            fileStream = Base64.getDecoder().wrap(new FileInputStream(zipFile));
        } else {
            fileStream = new FileInputStream(zipFile);
        }
        return new ZipInputStream(fileStream, Charset.forName("UTF8"));
    }

    /**
     * Writes every node matching the normalised filter, then the file list as the last entry.
     * Closing the zip stream at the end of the try block also closes a base64 wrapper, which is
     * when its final padding is written.
     */
    private void writeBpnsToZip(List<BpnRevisionNode> bpns, String folderFilter, String domainCode, boolean revisioned) throws IOException, IllegalArgumentException {
        log.info("Writing files to " + filePath + "...");
        int current = 1;
        String usedFilter = normalizeFilter(folderFilter);
        List<BpnRevisionNode> filtered = bpns.stream().filter(p -> p.path.startsWith(usedFilter)).collect(Collectors.toList());
        List<String> fileList = new ArrayList<>();

        File outputZipFile = new File(filePath);
        if (outputZipFile.isDirectory()) {
            throw new IllegalArgumentException("The output zip path points to a directory!");
        }

        try (ZipOutputStream zipStream = openZipOutput(outputZipFile)) {
            for (BpnRevisionNode bpn : filtered) {
                log.info(String.format("Writing %d of %d (%s)...", current, filtered.size(), bpn.path + "/" + bpn.name));

                // Entry names drop the leading "root/" and always use "/". For example, folder
                // "root/a" and name "Order" give "a/Order.bpmn".
                String entryName = ((revisioned ? bpn.path : bpn.getContainingFolder()) + "/").substring("root/".length());
                entryName += bpn.name + ".bpmn";

                // Content is taken as a string and written as UTF-8 bytes.
                String bpnFileContent = bpn.getContent();

                ZipEntry entry = new ZipEntry(entryName);
                zipStream.putNextEntry(entry);
                zipStream.write(bpnFileContent.getBytes(Charset.forName("UTF8")));

                zipStream.flush();
                zipStream.closeEntry();

                fileList.add(entryName);

                log.info("Done.");
                current++;
            }

            writeFileList(domainCode, fileList, zipStream);
        }
    }

    /**
     * The list entry sits at the archive root as filelist_<domain>_<timestamp>.txt. Its lines are
     * joined with the platform line separator, unlike the "\n" used by the folder store.
     */
    private static void writeFileList(String domainCode, List<String> fileList, ZipOutputStream zipStream) throws IOException {
        String fileListName = "filelist_" + domainCode + "_" + fileDateFormat.format(new Date()) + ".txt";
        ZipEntry fileListEntry = new ZipEntry(fileListName);
        zipStream.putNextEntry(fileListEntry);
        zipStream.write(String.join(System.lineSeparator(), fileList).getBytes("UTF8"));

        zipStream.flush();
        zipStream.closeEntry();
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
     * FileOutputStream replaces any existing archive. Output uses the highest deflate level and
     * UTF-8 entry names, and is base64-encoded on the fly when the flag is set.
     */
    private ZipOutputStream openZipOutput(File zipFile) throws FileNotFoundException {
        OutputStream fileStream;
        if (base64) {
            fileStream = Base64.getEncoder().wrap(new FileOutputStream(zipFile));
        } else {
            fileStream = new FileOutputStream(zipFile);
        }
        ZipOutputStream output = new ZipOutputStream(fileStream, Charset.forName("UTF8"));
        output.setLevel(Deflater.BEST_COMPRESSION);
        return output;
    }
}
