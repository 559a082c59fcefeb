/*
 * Command-line entry point that copies BPNs from a source store to a target store. With no
 * arguments, or a lone help flag, main prints usage and exits. Otherwise it builds both stores,
 * either from legacy flags parsed by LaunchParams or from the argument groups after --source and
 * --target. It then exports the source tree and imports it into the target, passing the source's
 * domain and folder filter. The logged count is the number of target revisions whose names occur
 * among the exported ones.
 */
package com.alnedor.bpmn_exporter;

import com.alnedor.bpmn_exporter.BpnStores.AmeliaBpnStore;
import com.alnedor.bpmn_exporter.BpnStores.BpnStore;
import com.alnedor.bpmn_exporter.BpnStores.FilesystemBpnStore;
import com.alnedor.bpmn_exporter.BpnStores.ZipBpnStore;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmnExporter {

    private static final Logger log = LoggerFactory.getLogger(BpmnExporter.class);


    /**
     * Legacy argument form: the first argument is the server URL, and the rest are flag/value
     * pairs.
     */
    public static class LaunchParams {

        public final String url;
        public String domainCode;
        public String folderFilter;
        public String outputFolder;
        public String password;
        public String username;


        LaunchParams(@NotNull String... args) {
            int i;
            try {
                URL tmpUrl = new URL(args[0]);
                this.url = tmpUrl.getProtocol() + "://" + tmpUrl.getAuthority();
                i = 1;
            } catch (MalformedURLException e) {
                log.error("Could not parse URL " + args[0]);
                throw new IllegalArgumentException("Malformed URL given.");
            }
            String current, next;
            for (; i < args.length; i++) {
                current = args[i];
                // The value is the following argument, or "" when the flag comes last. Each known
                // flag increments i so that its value is not read again as a flag.
                next = i < args.length - 1 ? args[i + 1] : "";
                switch (current) {
                    case "-u":
                    case "--user":
                        this.username = next;
                        i++;
                        break;
                    case "-p":
                    case "--password":
                        this.password = next;
                        i++;
                        break;
                    case "-o":
                    case "--output":
                        this.outputFolder = next;
                        // One trailing separator is removed, so on a "/" system "out/" becomes
                        // "out".
                        if (this.outputFolder.endsWith(File.separator)) {
                            this.outputFolder = this.outputFolder.substring(0,
                                    this.outputFolder.lastIndexOf(File.separator));
                        }
                        i++;
                        break;
                    case "-d":
                    case "--domain":
                        this.domainCode = next;
                        i++;
                        break;
                    case "-f":
                    case "--folder":
                        this.folderFilter = next;
                        i++;
                        break;
                    // An unknown argument is logged and does not consume a value, so "-x val" logs
                    // a warning for both "-x" and "val".
                    default:
                        log.warn("Unknown argument: " + current);
                        break;
                }
            }
        }

    }


    /**
     * Reads Build-Time from the manifest of the jar holding this class. When the class is not
     * loaded from a jar, the cast to JarURLConnection fails, and the current time is returned with
     * a note. A missing attribute gives "unknown"; other failures print the stack trace and give
     * "Unknown".
     */
    public static String getCompilationTime() {
        try {
            URL res = BpmnExporter.class.getResource(BpmnExporter.class.getSimpleName() + ".class");
            JarURLConnection conn = (JarURLConnection) res.openConnection();
            Manifest mf = conn.getManifest();
            Attributes atts = mf.getMainAttributes();
            for (Object key : atts.keySet()) {
                if (key.toString().equals("Build-Time")) {
                    return atts.get(key).toString();
                }
            }
            return "unknown";
        } catch (ClassCastException cce) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()) + " (did not run from JAR)";
        } catch (IOException e) {
            e.printStackTrace();
            return "Unknown";
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }


    public static void main(@NotNull String... args) throws Exception {
        if (args.length == 0) {
            System.out.println("BPMN exporter v" + getCompilationTime());
            System.out.println("Usage: java -jar bpmn_exporter.jar --source <source type> <source type arguments> " +
                    "--target <target type> <target type arguments>");
            System.out.println("Detailed help: java -jar bpmn_exporter.jar -h or java -jar bpmn_exporter.jar --help");
            System.exit(0);
        }
        if (args.length == 1 && (args[0].equals("-h") || args[0].equals("--help"))) {
            System.out.println("BPMN exporter v" + getCompilationTime());
            System.out.println("Usage: java -jar bpmn_exporter.jar --source <source type> <source type arguments> " +
                    "--target <target type> <target type arguments>");
            System.out.println("Possible source and target types: amelia, folder (also filesystem, file), zip");
            AmeliaBpnStore.printHelp();
            FilesystemBpnStore.printHelp();
            ZipBpnStore.printHelp();
            System.exit(0);
        }

        BpnStore source;
        BpnStore target;
        // Legacy mode is chosen when no argument equals --source, ignoring case.
        if (Arrays.stream(args).noneMatch((arg) -> arg.toLowerCase().equals("--source"))) {
            LaunchParams lp = new LaunchParams(args);
            // Old style of arguments
            source = BpnStore.initializeLegacySource(lp);
            target = BpnStore.initializeLegacyTarget(lp);
        } else {
            // New way of arguments, let's figure out which arguments are source arguments and which ones are target
            // args.
            int sourceIndex = 0, targetIndex = 0;
            // The last occurrence of each flag wins. Each group runs from just after its flag to
            // the other flag or to the end. For example, "--target zip a.zip --source amelia x"
            // gives targetArgs [zip, a.zip] and sourceArgs [amelia, x].
            for (int i = 0; i < args.length; i++) {
                if (args[i].toLowerCase().equals("--source")) {
                    sourceIndex = i;
                } else if (args[i].toLowerCase().equals("--target")) {
                    targetIndex = i;
                }
            }
            String[] sourceArgs = sourceIndex < targetIndex ? Arrays.copyOfRange(args, sourceIndex + 1, targetIndex) :
                    Arrays.copyOfRange(args, sourceIndex + 1, args.length);
            String[] targetArgs = targetIndex < sourceIndex ? Arrays.copyOfRange(args, targetIndex + 1, sourceIndex) :
                    Arrays.copyOfRange(args, targetIndex + 1, args.length);
            source = BpnStore.initializeBpnStore(sourceArgs);
            target = BpnStore.initializeBpnStore(targetArgs);
        }

        BpnTreeNode sourceContents = source.exportBpns();
        // A folder source's path is a location on disk, not a folder within the BPN tree.
        String folderFilter = source instanceof FilesystemBpnStore ? null : source.path;
        BpnTreeNode nodesInTarget = target.importBpns(sourceContents, null, source.domain, folderFilter);

        // The match is by name only, and names are deduplicated in a set. For example, if the
        // exported names are {A, B} and the target holds A 1.0, A 1.1 and C, the count is 2.
        Set<String> importedNames = sourceContents.getRevisionNodes().stream().map(
                bpnRevisionNode -> bpnRevisionNode.name).collect(Collectors.toSet());
        long importedCount = nodesInTarget.getRevisionNodes().stream().filter(bpnRevisionNode ->
                importedNames.contains(bpnRevisionNode.name)).count();
        log.info("BPN migration successfully completed. Imported " + importedCount + " BPNs.");
    }

}
