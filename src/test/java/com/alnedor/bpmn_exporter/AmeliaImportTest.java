/*
 * Tests importing BPMN files into Amelia domains with BpmnExporter. Results are checked by
 * exporting them back or by reading the model tree through AmeliaBpnImporterClient. Each test gets
 * a fresh AmeliaStubServer and the three-file source from Support.source. importInto and export
 * build the command lines, and export writes each call to its own numbered folder so that several
 * exports in one test don't mix. The tests cover target paths, repeated imports, validation
 * failures, --noapprove, --clean, zip sources, domain-to-domain copies and the parsing of revision
 * JSON.
 */
package com.alnedor.bpmn_exporter;

import static com.alnedor.bpmn_exporter.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alnedor.amelia_stub.AmeliaStubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmeliaImportTest {

    @TempDir
    Path dir;
    AmeliaStubServer stub;
    Path src;
    /**
     * Counter for the export folder names: export0, export1, and so on.
     */
    int exports;

    @BeforeEach
    void start() throws Exception {
        stub = Support.stub(false);
        src = source(dir.resolve("src"));
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    private String importInto(String domain, String options) throws Exception {
        return run("--source folder --path " + src + " --target " + amelia(stub, domain) + " " + options);
    }

    /** What an export of the domain into a new folder gives. */
    private Map<String, String> export(String domain, String options) throws Exception {
        // exports++ gives a new folder on each call within a test.
        Path out = dir.resolve("export" + exports++);
        run("--source " + amelia(stub, domain) + " " + options + " --target folder --path " + out);
        return bpmnFiles(out);
    }

    /**
     * Opens a session the way the tool does, so tests can read the tree directly. Asserting the
     * chained steps makes a setup failure show here.
     */
    private AmeliaBpnImporterClient client(String domain) {
        AmeliaBpnImporterClient client = new AmeliaBpnImporterClient("http://localhost:" + stub.getPort());
        assertTrue(client.initSession(false) && client.login("U", "P") && client.getDomainId(domain));
        return client;
    }

    @Test
    void folderImportCreatesTheFoldersAndApprovesEachModel() throws Exception {
        // On an Amelia target, --path names the folder to import under.
        String log = importInto("A", "--path /Imports/Batch1");

        assertTrue(log.contains("Imported 3 BPNs"), log);
        assertEquals(expected("Imports/Batch1/", "Top", "Sales/Order", "Sales/EU/Invoice"),
                export("A", "--path /Imports/Batch1"));
    }

    @Test
    void withoutPathTheModelsLandUnderTheRoot() throws Exception {
        importInto("A", "");

        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), export("A", ""));
    }

    @Test
    void importingAgainAddsAnApprovedRevisionToTheSameModel() throws Exception {
        importInto("A", "--path /Imports");
        // Only Order changes, and the second import to the same path must update the existing
        // model rather than add a second one.
        write(src.resolve("Sales/Order.bpmn"), bpmn("Order2"));
        importInto("A", "--path /Imports");

        assertEquals(bpmn("Order2"), export("A", "--path /Imports").get("Imports/Sales/Order.bpmn"));
        // Reads the Imports folder tree; exactly one model named Order must remain in it.
        BpnFolderNode tree = (BpnFolderNode) client("A").getBpnTree("root/Imports", false);
        assertEquals(1, tree.getModelNodes().stream().filter(model -> model.name.equals("Order")).count());
    }

    @Test
    void aBpnThatFailsValidationIsSavedUnapprovedAndListed() throws Exception {
        // Removing the start event makes AmeliaStubServer's validation report FAIL for this model.
        String invalid = bpmn("Bad").replace("<bpmn:startEvent id=\"start\"/>", "");
        write(src.resolve("Sales/Bad.bpmn"), invalid);
        String log = importInto("A", "");

        // \R normalises line endings so the multi-line message matches on any platform. The
        // failing model is listed by its path under root.
        assertTrue(log.replaceAll("\\R", "\n").matches("(?s).*The following BPNs couldn't be approved:\n.*root/Sales/Bad\n.*"), log);
        // Bad is filtered out; the point here is that the three other models are still exported
        // unchanged.
        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"),
                export("A", "").entrySet().stream().filter(file -> !file.getKey().contains("Bad"))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        AmeliaBpnImporterClient client = client("A");
        List<BpnRevisionNode> revisions = client.getBpnTree("root/Sales", false).getRevisionNodes().stream()
                .filter(revision -> revision.name.equals("Bad")).collect(Collectors.toList());
        // The revision with the highest number is the one that failed. It must not be APPROVED and
        // must hold the invalid XML exactly.
        BpnRevisionNode newest = revisions.stream().max(Comparator.comparing(revision -> revision.revision)).orElseThrow();
        assertNotEquals("APPROVED", newest.modelStatus);
        assertEquals(invalid, newest.getContent(client));
    }

    @Test
    void noapproveLeavesTheModelsAsDrafts() throws Exception {
        // With --noapprove nothing is approved, so a default export is empty while --status ALL
        // finds all three models.
        importInto("A", "--noapprove");

        assertEquals(Map.of(), export("A", ""));
        assertEquals(expected("", "Top", "Sales/Order", "Sales/EU/Invoice"), export("A", "--status ALL"));
    }

    @Test
    void importingOverModelsNeverApprovedAddsRevisionsToThem() throws Exception {
        // Two unapproved imports, then one approving import, all into the same /NA folder of
        // domain B.
        importInto("B", "--path /NA --noapprove");
        importInto("B", "--path /NA --noapprove");
        importInto("B", "--path /NA");

        assertEquals(expected("NA/", "Top", "Sales/Order", "Sales/EU/Invoice"), export("B", ""));
        // Three models in all, so each re-import added revisions instead of creating new models.
        assertEquals(3, ((BpnFolderNode) client("B").getBpnTree(null, false)).getModelNodes().size());
    }

    private static JsonObject json(String text) {
        // Lets the JSON below be written with single quotes, which are turned into double quotes
        // before parsing.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    /** The approving import reuses an existing model's current revision (getCurrent). */
    @Test
    void revisionsWithoutAnApprovalStatusAreReadAndTheCurrentOneIsFound() {
        String order = "{'domainId':1,'modelId':'5','modelName':'Order',";
        // Three revision nodes of model Order: one whose approvalStatus is null, one that is
        // approved and current, and one whose revision fields sit in a children entry instead of
        // at the top level.
        BpnRevisionNode unset = new BpnRevisionNode(json(order
                + "'children':[],'revisionNumber':'1.2','revisionId':8,'approvalStatus':null,'current':false}"), false);
        BpnRevisionNode approved = new BpnRevisionNode(json(order
                + "'children':[],'revisionNumber':'1.1','revisionId':7,'approvalStatus':'APPROVED','current':true}"), false);
        BpnRevisionNode fromChildren = new BpnRevisionNode(json(order
                + "'children':[{'revisionNumber':'1.3','revisionId':9,'approvalStatus':null,'current':true}]}"), false);
        // The node takes its number and status from the child entry when those fields are not on
        // the object itself.
        assertEquals("1.3", fromChildren.revision);
        assertNull(fromChildren.modelStatus);

        BpnModelNode model = new BpnModelNode(json("{'path':'/Order','folderId':null,'id':'5','text':'Order','modelName':'Order'}"), "root");
        model.addChild(unset);
        model.addChild(approved);
        // Of the two revisions added, getCurrent returns the approved one flagged current, not the
        // unset one added before it.
        assertSame(approved, model.getCurrent());
    }

    @Test
    void rootOrTheSourcePathInsideNamesIsKept() throws Exception {
        src = dir.resolve("in");
        // The folder name contains the source path's text, for example Login/tmp/x/in/Forms, and
        // Taproot and Beetroot contain root. Removing root or the source path must therefore
        // happen only at the start of a path.
        String nested = "Login" + src + "/Forms";
        write(src.resolve("Taproot/Beetroot.bpmn"), bpmn("Beetroot"));
        write(src.resolve(nested + "/Form.bpmn"), bpmn("Form"));
        Path out = dir.resolve("out"), zip = dir.resolve("in.zip"), fromZip = dir.resolve("fromZip");
        run("--source folder --path " + src + " --target folder --path " + out);
        run("--source folder --path " + src + " --target zip --file " + zip);
        run("--source zip --file " + zip + " --target folder --path " + fromZip);
        importInto("A", "");

        Map<String, String> expected = expected("", "Taproot/Beetroot", nested + "/Form");
        assertEquals(expected, bpmnFiles(out));
        assertEquals(expected, bpmnFiles(fromZip));
        assertEquals(expected("", "Taproot/Beetroot"), export("A", "--path /Taproot"));
    }

    @Test
    void cleanWithPathReplacesOnlyThatFolder() throws Exception {
        importInto("A", "--path /Imports");
        importInto("A", "--path /Keep");
        src = dir.resolve("fresh");
        write(src.resolve("New/Fresh.bpmn"), bpmn("Fresh"));
        // --clean with --path /Imports must replace only Imports: Keep survives with all three
        // models, and Imports holds only New/Fresh.
        importInto("A", "--path /Imports --clean");

        Map<String, String> expected = expected("Keep/", "Top", "Sales/Order", "Sales/EU/Invoice");
        expected.putAll(expected("Imports/", "New/Fresh"));
        assertEquals(expected, export("A", "--status ALL"));
    }

    @Test
    void cleanWithoutPathEmptiesTheRootWithTheModelsInIt() throws Exception {
        importInto("A", "");
        src = dir.resolve("loose");
        write(src.resolve("Loose.bpmn"), bpmn("Loose"));
        // Loose.bpmn sits directly in the root as a draft, so the clean must also remove models at
        // the root level, not only folders.
        importInto("A", "--noapprove");
        src = dir.resolve("fresh");
        write(src.resolve("New/Fresh.bpmn"), bpmn("Fresh"));
        importInto("A", "--clean");

        // --status ALL shows drafts too, so the result proves nothing from the earlier imports
        // survives.
        assertEquals(expected("", "New/Fresh"), export("A", "--status ALL"));
    }

    @Test
    void zipSourcesPlainAndBase64() throws Exception {
        run("--source folder --path " + src + " --target zip --file " + dir.resolve("plain.zip"));
        run("--source folder --path " + src + " --target zip -b --file " + dir.resolve("b64.zip"));
        run("--source zip --file " + dir.resolve("plain.zip") + " --target " + amelia(stub, "A") + " --path /Z");
        run("--source zip -b --file " + dir.resolve("b64.zip") + " --target " + amelia(stub, "A") + " --path /Z64");
        // The first --path picks the Sales folder inside the zip source; the second is the target
        // folder.
        run("--source zip --file " + dir.resolve("plain.zip") + " --path Sales --target " + amelia(stub, "A") + " --path /ZS");

        Map<String, String> expected = expected("Z/", "Top", "Sales/Order", "Sales/EU/Invoice");
        expected.putAll(expected("Z64/", "Top", "Sales/Order", "Sales/EU/Invoice"));
        expected.putAll(expected("ZS/", "Sales/Order", "Sales/EU/Invoice"));
        assertEquals(expected, export("A", ""));
    }

    @Test
    void ameliaToAmeliaCopiesBetweenDomains() throws Exception {
        importInto("A", "");
        // A is the source and B the target in one run; the second run copies only /Sales.
        run("--source " + amelia(stub, "A") + " --target " + amelia(stub, "B") + " --path /Copy");
        run("--source " + amelia(stub, "A") + " --path /Sales --target " + amelia(stub, "B") + " --path /CopySales");

        Map<String, String> expected = expected("Copy/", "Top", "Sales/Order", "Sales/EU/Invoice");
        expected.putAll(expected("CopySales/", "Sales/Order", "Sales/EU/Invoice"));
        assertEquals(expected, export("B", ""));
    }

    @Test
    void noServerAtTheTargetUrl() throws Exception {
        String target = amelia(stub, "A");
        // With the server stopped, nothing listens at the URL, so the run fails at its first call.
        stub.stop();
        Exception failed = assertThrows(Exception.class,
                () -> run("--source folder --path " + src + " --target " + target));
        assertEquals("Session initialization failed.", failed.getMessage());
    }
}
