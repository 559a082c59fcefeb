/*
 * Shared helpers for the exporter tests. They build BPMN text, write source trees, run
 * BpmnExporter.main with standard error captured, and read folders and zips back as maps from
 * relative path to content. The maps are TreeMaps keyed with forward slashes, so they compare
 * equal to expected(...) whatever the walk order or platform separator. stub starts a server with
 * user U, password P and domains A (Alpha) and B (Beta), and amelia builds arguments with those
 * same credentials.
 */
package com.alnedor.bpmn_exporter;

import com.alnedor.amelia_stub.AmeliaStubServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Test helpers: BPMN sources, running the exporter as a user does, and reading what it wrote. */
final class Support {

    static String bpmn(String name) {
        // The name goes into the ids and the task name, so each model's content differs. The é
        // makes any change of encoding show up as a mismatch.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<bpmn:definitions xmlns:bpmn=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" id=\"d_" + name + "\">\n"
                + "  <bpmn:process id=\"p_" + name + "\" name=\"" + name + "\">\n"
                + "    <bpmn:startEvent id=\"start\"/>\n"
                + "    <bpmn:userTask id=\"task\" name=\"Handle " + name + " é\"/>\n"
                + "  </bpmn:process>\n"
                + "</bpmn:definitions>\n";
    }

    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** Top.bpmn, Sales/Order.bpmn and Sales/EU/Invoice.bpmn, each with content of its own. */
    static Path source(Path dir) throws IOException {
        for (String path : new String[]{"Top", "Sales/Order", "Sales/EU/Invoice"})
            write(dir.resolve(path + ".bpmn"), bpmn(path.substring(path.lastIndexOf('/') + 1)));
        return dir;
    }

    /** Every .bpmn file below the folder, by its path relative to it. */
    static Map<String, String> bpmnFiles(Path dir) throws IOException {
        Map<String, String> files = new TreeMap<>();
        // A missing folder gives an empty map, so a test can assert that nothing was written.
        if (!Files.exists(dir)) return files;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".bpmn"))::iterator)
                files.put(dir.relativize(file).toString().replace('\\', '/'), Files.readString(file));
        }
        return files;
    }

    static Map<String, String> zipEntries(Path zip, boolean base64) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        InputStream in = Files.newInputStream(zip);
        // With base64 the whole file is decoded as a stream before it is unzipped.
        try (ZipInputStream zis = new ZipInputStream(base64 ? Base64.getDecoder().wrap(in) : in)) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    static Map<String, String> expected(String prefix, String... paths) {
        Map<String, String> files = new TreeMap<>();
        for (String path : paths)
            files.put(prefix + path + ".bpmn", bpmn(path.substring(path.lastIndexOf('/') + 1)));
        return files;
    }

    /** Runs BpmnExporter.main with the space-separated arguments and returns what it logged. */
    static String run(String commandLine) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is redirected to a buffer while main runs. The finally block restores it
        // and echoes the log, even when main throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // Arguments are split on runs of spaces, so no single argument can contain a space.
            BpmnExporter.main(commandLine.trim().split(" +"));
        } finally {
            System.setErr(err);
            err.print(log.toString(StandardCharsets.UTF_8));
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    static AmeliaStubServer stub(boolean https) throws Exception {
        // Port 0 picks a free port.
        return new AmeliaStubServer(0, https, "U", "P", "1:A:Alpha", "2:B:Beta");
    }

    /** The arguments of an Amelia store on the stand-in, for the domain given by code or name. */
    static String amelia(AmeliaStubServer stub, String domain) {
        // domain may be a code or a name. Tests sometimes edit the returned string, for example to
        // replace --password P.
        return "amelia --url http://localhost:" + stub.getPort() + " --domain " + domain + " --username U --password P";
    }
}
