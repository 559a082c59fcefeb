/*
 * Reads and writes BPN trees on a remote service through the importer client, so it can be the
 * source or the target of a transfer. initializeAmeliaBpnStore parses command-line options into
 * the private constructor, which keeps the credentials and flags and creates the client. Both
 * exportBpns and importBpns first call initClient, so each transfer opens a session, logs in and
 * resolves the domain again. Export fetches the tree below the store path, trims revisions by the
 * status filter, prunes empty folders and then loads each remaining revision's content. Import
 * finds or creates the destination folder, empties it if asked, and creates the BPNs there.
 */
package com.alnedor.bpmn_exporter.BpnStores;

import com.alnedor.bpmn_exporter.AmeliaBpnImporterClient;
import com.alnedor.bpmn_exporter.BpnFolderNode;
import com.alnedor.bpmn_exporter.BpnModelNode;
import com.alnedor.bpmn_exporter.BpnRevisionNode;
import com.alnedor.bpmn_exporter.BpnTreeNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmeliaBpnStore extends BpnStore {

    private static final Logger log = LoggerFactory.getLogger(AmeliaBpnStore.class);

    private final AmeliaBpnImporterClient bpnImporterClient;

    private final String username;
    private final String password;
    /**
     * When set, importBpns empties the destination before creating any BPN.
     */
    private final boolean cleanImport;
    /**
     * Chooses which revisions an export keeps; it also decides the inherited approvedOnly flag.
     */
    private final AmeliaBpnStore.StatusFilter statusFilter;
    /**
     * Passed to createBpns so that imported BPNs get approved; --noapprove clears it.
     */
    private final boolean approveAfter;
    private final boolean acceptCertificate;

    private AmeliaBpnStore(@NotNull String ameliaUrl, @NotNull String domain, @NotNull String username,
                           @NotNull String password, @Nullable String path, boolean cleanImport, AmeliaBpnStore.StatusFilter statusFilter,
                           boolean approveAfter, boolean acceptCertificate) {
        // The store path is the given path prefixed with "root", the form tree node paths use:
        // "/MyFolder" becomes "root/MyFolder" and an empty path becomes "root".
        super(domain, "root" + path);
        this.username = username;
        this.password = password;
        this.cleanImport = cleanImport;
        this.statusFilter = statusFilter;
        // approvedOnly is true only for APPROVED, so LATEST and ALL also fetch unapproved
        // revisions.
        this.approvedOnly = this.statusFilter == StatusFilter.APPROVED;
        this.approveAfter = approveAfter;
        this.acceptCertificate = acceptCertificate;

        bpnImporterClient = new AmeliaBpnImporterClient(ameliaUrl);
        // Certificate validation on the client is switched off only when the accept-certificate
        // flag was given.
        if (this.acceptCertificate)
            bpnImporterClient.skipCertificateValidation = true;
    }

    public static void printHelp() {
        final String help =
                "Source/target parameters for type \"amelia\":%" +
                        "%" +
                        "\t  \t--url                \tThe Amelia instance's URL (without /Amelia/ and anything after that). REQUIRED%" +
                        "\t-d\t--domain             \tThe domain CODE of the domain from/to which you want to ex/import. REQUIRED%" +
                        "\t-u\t--username           \tThe login username. REQUIRED%" +
                        "\t-p\t--password           \tThe login password. REQUIRED%" +
                        "\t  \t--path               \tThe path from/to which you want to ex/import relative to the root. OPTIONAL, if not given, then the BPN root will be used.%" +
                        "\t  \t--accept-certificate \tOptional flag, self-signed certificates will be accepted if this is given%" +
                        "Source only parameters for type \"amelia\":%" +
                        "\t-s\t--status\tBPN status filter. Possible values: APPROVED, LATEST, ALL. OPTIONAL, Default value: APPROVED.%" +
                        "\t\t\tAPPROVED:\t Only BPNs with at least one approved revision will be exported, and only their approved revision will be included.%" +
                        "\t\t\tLATEST:\t Every BPN will be returned, but only their latest revision, regardless of approval status.%" +
                        "\t\t\tALL:\t\t Every revision of every BPN will be returned. To be used ONLY with the Filesystem target with the --revisioned target flag set!%" +
                        "%" +
                        "Target only parameters for type \"amelia\":%" +
                        "\t-c\t--clean\t\tDelete the contents of the target folder before importing. OPTIONAL FLAG, If the flag is not present, the folder will be preserved; BPNs that already have a counterpart there will be added as a new revision.%" +
                        "\t\t--noapprove\tDon't approve imported BPNs. OPTIONAL FLAG, If the flag is not present, then the imported BPNs will be approved%" +
                        "%" +
                        "Example as a source:%" +
                        "\t--source amelia --url https://amelia-instance.example --domain a_domain --username my.email@mail.example --password MyP455W0rd --path /MyFolder --status LATEST%" +
                        "Example as a target:%" +
                        "\t--target amelia --url https://amelia-instance.example --domain a_domain --username my.email@mail.example --password MyP455W0rd --path /MyFolder --clean";

        // Each "%" in the text marks a line break and is replaced by the platform line separator,
        // so the help text cannot show a literal percent sign.
        System.out.println(help.replace("%", System.lineSeparator()));
    }

    /**
     * Parses the options in one pass and ignores their case. An option that takes a value reads
     * the next argument and moves the index past it, while flags leave the index alone. Unknown
     * arguments are logged and skipped. If a value option comes last, its value is null.
     */
    @NotNull
    static AmeliaBpnStore initializeAmeliaBpnStore(String... args) throws Exception {
        String ameliaUrl = null;
        String domain = null;
        String username = null;
        String password = null;
        // An empty default path makes the store path "root".
        String path = "";
        boolean cleanImport = false;
        AmeliaBpnStore.StatusFilter statusFilter = AmeliaBpnStore.StatusFilter.APPROVED;
        boolean approve = true;
        boolean acceptCertificate = false;

        for (int i = 0; i < args.length; i++) {
            final String current = args[i];
            final String next;
            if (i < args.length - 1) {
                next = args[i + 1];
            } else next = null;

            switch (current.toLowerCase()) {
                case "--url":
                    try {
                        final URL tmpUrl = new URL(next);
                        // Only the scheme and the authority (host and any port) are kept, so any
                        // path or query given with the URL is dropped.
                        ameliaUrl = tmpUrl.getProtocol() + "://" + tmpUrl.getAuthority();
                        i++;
                    } catch (MalformedURLException e) {
                        log.error("Could not parse URL " + next);
                        throw new IllegalArgumentException("Malformed URL given.");
                    }
                    break;
                case "-d":
                case "--domain":
                    domain = next;
                    i++;
                    break;
                case "-u":
                case "--user":
                case "--username":
                    username = next;
                    i++;
                    break;
                case "-p":
                case "--pass":
                case "--password":
                    password = next;
                    i++;
                    break;
                case "-c":
                case "--clean":
                case "--cleanimport":
                    cleanImport = true;
                    break;
                case "--path":
                    // A --path at the end with no value keeps the empty path instead of null.
                    path = next == null ? "" : next;
                    i++;
                    break;
                case "-s":
                case "--status":
                    try {
                        // valueOf only matches the exact upper-case constant names, so a value
                        // such as "latest" fails. On failure the index is not advanced, and that
                        // value is then read as an argument of its own.
                        statusFilter = AmeliaBpnStore.StatusFilter.valueOf(next);
                        i++;
                    } catch (Exception ex) {
                        if (next == null)
                            log.warn("Status filter switch found, but no status value. Using default APPROVED.");
                        else
                            log.warn("Status filter switch found, but " + next + " is not a valid status filter value. Using default APPROVED.");

                        statusFilter = AmeliaBpnStore.StatusFilter.APPROVED;
                    }
                    break;
                case "--noapprove":
                    approve = false;
                    break;
                case "--accept-cert":
                case "--accept-certificate":
                    acceptCertificate = true;
                    break;
                default:
                    log.warn("Unknown argument: " + current);
            }
        }

        // All missing required options are gathered, so one exception names every one of them.
        List<String> missingArgs = new ArrayList<>();
        if (ameliaUrl == null)
            missingArgs.add("URL (--url)");
        if (domain == null)
            missingArgs.add("Domain (-d/--domain)");
        if (username == null)
            missingArgs.add("Username (-u/--user/--username)");
        if (password == null)
            missingArgs.add("Password (-p/--pass/--password)");
        if (missingArgs.size() > 0)
            throw new Exception("Missing arguments: " + String.join(", ", missingArgs));

        return new AmeliaBpnStore(ameliaUrl, domain, username, password, path, cleanImport, statusFilter, approve, acceptCertificate);
    }

    /**
     * Imports the given tree under rootInDestination. When that is null, the tree goes under the
     * store path instead, and any folder of that path that does not exist yet is created.
     */
    @Override
    public BpnTreeNode importBpns(@NotNull BpnTreeNode rootNode, @Nullable BpnTreeNode rootInDestination, Object... params)
            throws Exception {
        initClient();

        if (rootInDestination == null) {
            rootInDestination = bpnImporterClient.getBpnTree(path, true);
            // A null here means the fetched tree has no node at the store path, so some folder
            // along it is missing.
            if (rootInDestination.descendantWithPath(path) == null) {
                // For "root/MyFolder/Sub" the split gives "root", "MyFolder" and "Sub"; removing a
                // leading "root" or empty part leaves just the folder names to walk.
                List<String> pathComponents = new ArrayList<>(Arrays.asList(path.split("/")));
                if (pathComponents.get(0).isEmpty() || pathComponents.get(0).equals("root"))
                    pathComponents.remove(0);

                String subPath = "root/" + pathComponents.get(0);

                rootInDestination = bpnImporterClient.getBpnTree(subPath, true);
                // Each pass goes one level down: subPath grows from "root/MyFolder" to
                // "root/MyFolder/Sub". A folder missing under the current node is created there,
                // and the tree is fetched again so the new folder can be found by its path.
                for (int i = 1; i <= pathComponents.size(); i++) {
                    subPath = "root/" + String.join("/", pathComponents.subList(0, i));
                    if (rootInDestination.childNamed(pathComponents.get(i - 1)) == null) {
                        bpnImporterClient.createFolder(pathComponents.get(i - 1), rootInDestination);
                        rootInDestination = bpnImporterClient.getBpnTree(path, true);
                    }
                    rootInDestination = rootInDestination.descendantWithPath(subPath);
                }
            }

            // Selects the node at the store path; after the loop the current node already has that
            // path, so it returns itself.
            rootInDestination = rootInDestination.descendantWithPath(path);
        }

        if (cleanImport) {
            // A destination other than the root is deleted whole and then recreated empty under
            // its parent; the result of createFolder becomes the new destination.
            if (rootInDestination.path != null && !rootInDestination.path.equals("root")
                    && !rootInDestination.path.trim().isEmpty()) {
                // The parent path is everything before the last slash, so "root/MyFolder/Sub"
                // gives "root/MyFolder". The folder name and parent path are read before the
                // deletion.
                String rootParentPath = rootInDestination.path.substring(0, rootInDestination.path.lastIndexOf("/"));
                String folderName = rootInDestination.name;
                bpnImporterClient.deleteFolderStructure(rootInDestination, true);
                BpnTreeNode rootParent = bpnImporterClient.getBpnTree(rootParentPath, false).descendantWithPath(rootParentPath);

                rootInDestination = bpnImporterClient.createFolder(folderName, rootParent);
            } else {
                // At the root, children are removed one at a time. Folders go with their whole
                // structure, BPNs go singly, and a failed BPN deletion stops the import.
                for (BpnTreeNode child : rootInDestination.getChildren()) {
                    if (BpnFolderNode.class.isInstance(child)) {
                        bpnImporterClient.deleteFolderStructure(child, true);
                    } else if (!bpnImporterClient.deleteBpn(child)) {
                        throw new Exception("Could not delete the BPN " + child.path + " (ID: " + child.id + ")");
                    }
                }
            }
        }

        // Folders without any revision are dropped from the source, so no empty folders are
        // created in the destination.
        rootNode.pruneFolders();
        return bpnImporterClient.createBpns(rootNode, rootInDestination, approveAfter);
    }

    /**
     * The three steps must run in this order: login needs a session, and the domain lookup needs a
     * login. A step that reports false throws an exception naming that step.
     */
    private void initClient() throws Exception {
        if (bpnImporterClient == null)
            throw new Exception("The data store is not initialized.");

        boolean cont = bpnImporterClient.initSession(false);
        if (!cont)
            throw new Exception("Session initialization failed.");

        cont = bpnImporterClient.login(username, password);
        if (!cont)
            throw new Exception("Login failed.");

        cont = bpnImporterClient.getDomainId(domain);
        if (!cont)
            throw new Exception("Could not get the domain ID");
    }

    /**
     * A null path falls back to the store path. With LATEST, each model returned by getModelNodes
     * keeps only its latest revision; the cast requires the fetched root to be a folder. Pruning
     * runs before any content is loaded, so content is fetched only for revisions that stay in the
     * tree.
     */
    @Override
    protected BpnTreeNode exportBpns(@Nullable String path, boolean approvedOnly, Object... params) throws Exception {
        initClient();
        final BpnTreeNode output = bpnImporterClient.getBpnTree(path == null ? this.path : path,
                approvedOnly);

        if (statusFilter == StatusFilter.LATEST) {
            ((BpnFolderNode) output).getModelNodes().forEach(BpnModelNode::keepLatestOnly);
        }
        output.pruneFolders();

        List<BpnRevisionNode> files = output.getRevisionNodes();
        for (BpnRevisionNode fileNode : files) {
            // Each revision fetches its content through the same client, after initClient has
            // logged in.
            fileNode.getContent(bpnImporterClient);
        }

        return output;
    }

    /**
     * APPROVED fetches approved revisions only. LATEST and ALL fetch every revision, and LATEST
     * then keeps only the newest revision of each model.
     */
    public enum StatusFilter {
        APPROVED,
        LATEST,
        ALL
    }
}
