/*
 * Tests exporting BPMN models from Amelia domains into folders and zips by running BpmnExporter
 * through Support.run. Each test first seeds domain A of a fresh AmeliaStubServer by importing
 * files. The seed leaves three approved models and one draft, so the tests can tell the default
 * export, which gives approved models only, apart from --status ALL and --status LATEST. They also
 * check --path subtrees, the revisioned layout, legacy arguments, acceptance of a self-signed
 * certificate, and failed logins.
 */
package com.alnedor.bpmn_exporter;

import static com.alnedor.bpmn_exporter.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alnedor.amelia_stub.AmeliaStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmeliaExportTest {

    @TempDir
    Path dir;
    AmeliaStubServer stub;

    @AfterEach
    void stop() {
        // stub stays null when Support.stub throws before seed assigns it.
        if (stub != null) stub.stop();
    }

    /** Domain A: approved Top, Sales/Order and Sales/EU/Invoice, and the never approved Drafts/Sketch. */
    private void seed(boolean https) throws Exception {
        stub = Support.stub(https);
        String target = amelia(stub, "A").replace("http:", https ? "https:" : "http:")
                + (https ? " --accept-certificate" : "");
        run("--source folder --path " + source(dir.resolve("src")) + " --target " + target);
        write(dir.resolve("drafts/Drafts/Sketch.bpmn"), bpmn("Sketch"));
        // A separate folder imported with --noapprove adds Drafts/Sketch as a model that is never
        // approved.
        run("--source folder --path " + dir.resolve("drafts") + " --target " + target + " --noapprove");
    }

    @Test
    void exportsTheApprovedRevisionOfEachApprovedModel() throws Exception {
        seed(false);
        Path out = dir.resolve("out");
        // No --status is given, so only the three approved models are expected and Sketch is left
        // out.
        String log = run("--source " + amelia(stub, "A") + " --target folder --path " + out);

        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(out));
        assertTrue(log.contains("Imported 3 BPNs"), log);
    }

    @Test
    void pathTakesOnlyThatSubtreeAndTheDomainMayBeGivenByName() throws Exception {
        seed(false);
        // Alpha is domain A's name. /Sales also takes the nested Sales/EU folder, while /Sales/EU
        // takes only Invoice.
        run("--source " + amelia(stub, "Alpha") + " --path /Sales --target folder --path " + dir.resolve("sales"));
        run("--source " + amelia(stub, "A") + " --path /Sales/EU --target folder --path " + dir.resolve("eu"));

        assertEquals(expected("", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(dir.resolve("sales")));
        assertEquals(expected("", "Sales/EU/Invoice"), bpmnFiles(dir.resolve("eu")));
    }

    @Test
    void statusAllWithRevisionedTargetWritesEveryRevisionToItsOwnFolder() throws Exception {
        seed(false);
        Path out = dir.resolve("out");
        // -r makes the target revisioned, so each revision is written under a folder named by its
        // revision number.
        run("--source " + amelia(stub, "A") + " --status ALL --target folder --path " + out + " -r");

        Map<String, String> files = bpmnFiles(out);
        // A model is created from a placeholder (1.0, approved as 1.1), then approved with its content (1.2).
        assertEquals(bpmn("Order"), files.get("Sales/Order/1.2/Order.bpmn"));
        assertNotEquals(bpmn("Order"), files.get("Sales/Order/1.0/Order.bpmn"));
        assertEquals(bpmn("Sketch"), files.get("Drafts/Sketch/1.0/Sketch.bpmn"));
        // Three approved models with three revisions each, plus Sketch's single revision, give 9 +
        // 1 = 10 files, written here as 4 * 3 - 2.
        assertEquals(4 * 3 - 2, files.size());
    }

    @Test
    void latestGivesEachModelsNewestRevisionApprovedOrNot() throws Exception {
        seed(false);
        // Importing Order again without approval makes its newest revision a draft holding Order2.
        write(dir.resolve("newer/Sales/Order.bpmn"), bpmn("Order2"));
        run("--source folder --path " + dir.resolve("newer") + " --target " + amelia(stub, "A") + " --noapprove");
        Path out = dir.resolve("out");
        run("--source " + amelia(stub, "A") + " --status LATEST --target folder --path " + out);

        Map<String, String> expected = expected("", "Top", "Sales/EU/Invoice", "Drafts/Sketch");
        // LATEST ignores approval, so Order gives its Order2 draft and Drafts/Sketch appears as
        // well.
        expected.put("Sales/Order.bpmn", bpmn("Order2"));
        assertEquals(expected, bpmnFiles(out));
    }

    @Test
    void exportsToPlainAndBase64Zips() throws Exception {
        seed(false);
        run("--source " + amelia(stub, "A") + " --target zip --file " + dir.resolve("plain.zip"));
        // -b writes the zip Base64-encoded, so zipEntries decodes it before unzipping.
        run("--source " + amelia(stub, "A") + " --target zip -b --file " + dir.resolve("b64.zip"));

        for (Map<String, String> entries : new Map[]{zipEntries(dir.resolve("plain.zip"), false),
                zipEntries(dir.resolve("b64.zip"), true)}) {
            // Each zip also holds a file list whose name starts with filelist_A_; it is dropped
            // before the models are compared.
            entries.keySet().removeIf(name -> name.startsWith("filelist_A_"));
            assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), entries);
        }
    }

    @Test
    void legacyLayoutExportsIntoTheOutputFolder() throws Exception {
        seed(false);
        Path out = dir.resolve("out");
        // Legacy argument form: the index page URL, with -u, -p and -d for user, password and
        // domain, -o for the output folder and -f for the folder to take. The result must match a
        // --path /Sales export.
        run("http://localhost:" + stub.getPort() + "/Amelia/index.html -u U -p P -d A -o " + out + " -f /Sales");

        assertEquals(expected("", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(out));
    }

    @Test
    void selfSignedCertificateIsAcceptedOnlyWhenAsked() throws Exception {
        seed(true);
        String source = amelia(stub, "A").replace("http:", "https:");
        Path out = dir.resolve("out");
        // Without --accept-certificate the run must fail at session start and must not create the
        // output folder.
        Exception refused = assertThrows(Exception.class,
                () -> run("--source " + source + " --target folder --path " + out));
        assertEquals("Session initialization failed.", refused.getMessage());
        assertFalse(Files.exists(out));

        run("--source " + source + " --accept-certificate --target folder --path " + out);
        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), bpmnFiles(out));
    }

    @Test
    void wrongCredentialsDomainOrMissingArgumentsWriteNothing() throws Exception {
        seed(false);
        Path out = dir.resolve("out");
        String target = " --target folder --path " + out;
        // Only the password is changed in the same arguments, so the failure is due to the login
        // alone.
        assertEquals("Login failed.", assertThrows(Exception.class, () -> run("--source "
                + amelia(stub, "A").replace("--password P", "--password wrong") + target)).getMessage());
        assertEquals("Could not get the domain ID", assertThrows(Exception.class,
                () -> run("--source " + amelia(stub, "Nope") + target)).getMessage());
        // Only --url is given, so one message lists all three missing arguments, in the order
        // domain, user, password.
        String missing = assertThrows(Exception.class,
                () -> run("--source amelia --url http://localhost:" + stub.getPort() + target)).getMessage();
        assertEquals("Missing arguments: Domain (-d/--domain), Username (-u/--user/--username), "
                + "Password (-p/--pass/--password)", missing);
        // None of the three failed runs created the output folder.
        assertFalse(Files.exists(out));
    }
}
