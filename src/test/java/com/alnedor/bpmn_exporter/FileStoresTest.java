/*
 * Tests moving BPMN files between folder and zip stores through BpmnExporter's command line,
 * without any Amelia server. Each test writes its sources into a JUnit temporary folder. It then
 * compares what lands in the target with Support.expected, after dropping the file lists written
 * next to the models. The last test checks that bad store arguments fail before the target folder
 * exists.
 */
package com.alnedor.bpmn_exporter;

import static com.alnedor.bpmn_exporter.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alnedor.bpmn_exporter.BpnStores.BpnStore;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoresTest {

    @TempDir
    Path dir;

    @Test
    void folderToFolderCopiesEveryFileWithAFileList() throws Exception {
        Path src = source(dir.resolve("src")), out = dir.resolve("out");
        String log = run("--source folder --path " + src + " --target folder --path " + out);

        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(out));
        assertTrue(log.contains("Imported 3 BPNs"), log);
        // The file list sits in the target's top folder and has one line per copied file, which is
        // three here.
        try (var listed = Files.list(out)) {
            Path fileList = listed.filter(f -> f.getFileName().toString().startsWith("filelist_")).findFirst().orElseThrow();
            assertEquals(3, Files.readAllLines(fileList).size());
        }
    }

    @Test
    void folderToZipPlainAndBase64() throws Exception {
        Path src = source(dir.resolve("src"));
        run("--source folder --path " + src + " --target zip --file " + dir.resolve("plain.zip"));
        run("--source folder --path " + src + " --target zip --file " + dir.resolve("b64.zip") + " -b");

        for (Map<String, String> entries : new Map[]{zipEntries(dir.resolve("plain.zip"), false),
                zipEntries(dir.resolve("b64.zip"), true)}) {
            // removeIf must remove something, which proves each zip has a top-level file list.
            // Names containing a / would be inside a folder and are kept.
            assertTrue(entries.keySet().removeIf(name -> name.startsWith("filelist_") && !name.contains("/")));
            assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), entries);
        }
    }

    @Test
    void zipToFolderReadsTopLevelEntriesAndBase64() throws Exception {
        Path src = source(dir.resolve("src")), zip = dir.resolve("b64.zip"), out = dir.resolve("out");
        run("--source folder --path " + src + " --target zip -b --file " + zip);
        // --base64 on the source side decodes the zip that was written with -b.
        run("--source zip --file " + zip + " --base64 --target folder --path " + out);

        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(out));
    }

    @Test
    void zipToZipWithPathTakesOnlyThatSubfolder() throws Exception {
        Path src = source(dir.resolve("src")), zip = dir.resolve("all.zip"), part = dir.resolve("sales.zip");
        run("--source folder --path " + src + " --target zip --file " + zip);
        // This --path comes before --target, so it applies to the source zip and leaves out Top,
        // which is outside Sales.
        run("--source zip --file " + zip + " --path Sales --target zip --file " + part);

        Map<String, String> entries = zipEntries(part, false);
        entries.keySet().removeIf(name -> name.startsWith("filelist_"));
        assertEquals(expected("", "Sales/Order", "Sales/EU/Invoice"), entries);
    }

    @Test
    void cleanEmptiesTheTargetFolderFirst() throws Exception {
        Path src = source(dir.resolve("src")), out = dir.resolve("out");
        // A stale file in the target that --clean must delete before the copy.
        write(out.resolve("Old/Stale.bpmn"), bpmn("Stale"));
        run("--source folder --path " + src + " --target folder --path " + out + " --clean");

        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(out));
    }

    @Test
    void revisionedTargetsPutEachBpnInAFolderOfItsName() throws Exception {
        Path src = source(dir.resolve("src")), out = dir.resolve("out"), zip = dir.resolve("r.zip");
        run("--source folder --path " + src + " --target folder --path " + out + " -r");
        run("--source folder --path " + src + " --target zip --file " + zip + " --revisioned");

        // In the revisioned layout each model gets a folder of its own name, for example
        // Sales/Order/Order.bpmn.
        Map<String, String> expected = expected("", "Top/Top", "Sales/Order/Order", "Sales/EU/Invoice/Invoice");
        assertEquals(expected, bpmnFiles(out));
        Map<String, String> entries = zipEntries(zip, false);
        entries.keySet().removeIf(name -> name.startsWith("filelist_"));
        assertEquals(expected, entries);
    }

    @Test
    void aRevisionSuffixInTheFileNameIsNotPartOfTheBpnName() throws Exception {
        Path src = dir.resolve("src"), out = dir.resolve("out");
        // The _3-1 ending of Order_3-1 is dropped, so the model is written as Order. Order_Old
        // keeps its full name.
        write(src.resolve("Sales/Order_3-1.bpmn"), bpmn("Order"));
        write(src.resolve("Sales/Order_Old.bpmn"), bpmn("Order_Old"));
        run("--source folder --path " + src + " --target folder --path " + out);

        assertEquals(expected("", "Sales/Order", "Sales/Order_Old"), bpmnFiles(out));
    }

    @Test
    void mistakesInTheStoresAreReportedBeforeAnythingIsWritten() throws Exception {
        Path out = dir.resolve("out");
        // A missing source folder throws FileNotFoundException with the folder named in the
        // message.
        Exception missing = assertThrows(FileNotFoundException.class,
                () -> run("--source folder --path " + dir.resolve("nowhere") + " --target folder --path " + out));
        assertTrue(missing.getMessage().contains("nowhere"));
        Exception unknown = assertThrows(Exception.class, () -> run("--source git --target folder --path " + out));
        assertEquals("Unknown BPN store type: git", unknown.getMessage());
        // A zip source whose --file is a folder is refused.
        assertThrows(IllegalArgumentException.class,
                () -> run("--source zip --file " + dir + " --target folder --path " + out));
        // A folder store without a path is refused, rather than taking the filesystem root.
        assertEquals("Missing arguments: Path (-p/--path)", assertThrows(IllegalArgumentException.class,
                () -> BpnStore.initializeBpnStore("folder", "--clean", "--path")).getMessage());
        // None of the failed runs created the target folder.
        assertFalse(Files.exists(out));
    }
}
