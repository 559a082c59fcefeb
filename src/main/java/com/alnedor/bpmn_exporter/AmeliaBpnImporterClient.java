/*
 * Imports BPN models into a BPN server through its form-based HTTP endpoints, rebuilding a source
 * folder tree under a destination folder and then saving one model per source revision node.
 * createBpns drives the work. createFolderStructure and the path-walking createFolder make any
 * missing folders, then createBpnFromContent or updateBpnWithContent save each model's XML, and in
 * approve mode validateBpn and submitAndApprove follow. After most server writes the code re-reads
 * the tree with getBpnTree, because IDs, revisions and the nodes of new items come from the
 * server's listing. Deletion goes bottom-up through deleteFolderStructure, deleteBpn and
 * deleteFolder.
 */
package com.alnedor.bpmn_exporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the writing side to the inherited client and reuses its HTTP helpers (performFormCall,
 * getResponseAsString), its tree reads (getBpnTree) and its session fields domainId and token.
 */
public class AmeliaBpnImporterClient extends AmeliaBpnExporterClient {
    private static final Logger log = LoggerFactory.getLogger(AmeliaBpnImporterClient.class);
    /**
     * A complete BPMN definitions document with diagram layout. In approve mode createBpns saves
     * it as the first content of each new model, so the model has an ID and a revision before the
     * real XML is validated and approved onto it.
     */
    private static final String placeholderBpn = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<bpmn:definitions xmlns:bpmn=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:di=\"http://www.omg.org/spec/DD/20100524/DI\" xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" id=\"Definitions_1\" targetNamespace=\"http://bpmn.io/schema/bpmn\">\n" +
            "  <bpmn:process id=\"placeholder\" name=\"placeholder\" isExecutable=\"false\">\n" +
            "    <bpmn:startEvent id=\"StartEvent_1\">\n" +
            "      <bpmn:outgoing>SequenceFlow_0h9cl39</bpmn:outgoing>\n" +
            "    </bpmn:startEvent>\n" +
            "    <bpmn:sequenceFlow id=\"SequenceFlow_0h9cl39\" sourceRef=\"StartEvent_1\" targetRef=\"UserTask_0am2ajj\" />\n" +
            "    <bpmn:userTask id=\"UserTask_0am2ajj\" name=\"say &#34;Ceci n&#39;est pas un BPN&#34;\">\n" +
            "      <bpmn:incoming>SequenceFlow_0h9cl39</bpmn:incoming>\n" +
            "      <bpmn:outgoing>SequenceFlow_0qpafim</bpmn:outgoing>\n" +
            "    </bpmn:userTask>\n" +
            "    <bpmn:endEvent id=\"EndEvent_1bd0bj1\">\n" +
            "      <bpmn:incoming>SequenceFlow_0qpafim</bpmn:incoming>\n" +
            "    </bpmn:endEvent>\n" +
            "    <bpmn:sequenceFlow id=\"SequenceFlow_0qpafim\" sourceRef=\"UserTask_0am2ajj\" targetRef=\"EndEvent_1bd0bj1\" />\n" +
            "  </bpmn:process>\n" +
            "  <bpmndi:BPMNDiagram id=\"BPMNDiagram_1\">\n" +
            "    <bpmndi:BPMNPlane id=\"BPMNPlane_1\" bpmnElement=\"helloworld\">\n" +
            "      <bpmndi:BPMNShape id=\"_BPMNShape_StartEvent_2\" bpmnElement=\"StartEvent_1\">\n" +
            "        <dc:Bounds x=\"173\" y=\"102\" width=\"36\" height=\"36\" />\n" +
            "      </bpmndi:BPMNShape>\n" +
            "      <bpmndi:BPMNEdge id=\"SequenceFlow_0h9cl39_di\" bpmnElement=\"SequenceFlow_0h9cl39\">\n" +
            "        <di:waypoint xsi:type=\"dc:Point\" x=\"209\" y=\"120\" />\n" +
            "        <di:waypoint xsi:type=\"dc:Point\" x=\"286\" y=\"120\" />\n" +
            "        <bpmndi:BPMNLabel>\n" +
            "          <dc:Bounds x=\"202.5\" y=\"110\" width=\"90\" height=\"20\" />\n" +
            "        </bpmndi:BPMNLabel>\n" +
            "      </bpmndi:BPMNEdge>\n" +
            "      <bpmndi:BPMNShape id=\"UserTask_0am2ajj_di\" bpmnElement=\"UserTask_0am2ajj\">\n" +
            "        <dc:Bounds x=\"286\" y=\"80\" width=\"100\" height=\"80\" />\n" +
            "      </bpmndi:BPMNShape>\n" +
            "      <bpmndi:BPMNShape id=\"EndEvent_1bd0bj1_di\" bpmnElement=\"EndEvent_1bd0bj1\">\n" +
            "        <dc:Bounds x=\"472\" y=\"102\" width=\"36\" height=\"36\" />\n" +
            "        <bpmndi:BPMNLabel>\n" +
            "          <dc:Bounds x=\"445\" y=\"138\" width=\"90\" height=\"20\" />\n" +
            "        </bpmndi:BPMNLabel>\n" +
            "      </bpmndi:BPMNShape>\n" +
            "      <bpmndi:BPMNEdge id=\"SequenceFlow_0qpafim_di\" bpmnElement=\"SequenceFlow_0qpafim\">\n" +
            "        <di:waypoint xsi:type=\"dc:Point\" x=\"386\" y=\"120\" />\n" +
            "        <di:waypoint xsi:type=\"dc:Point\" x=\"472\" y=\"120\" />\n" +
            "        <bpmndi:BPMNLabel>\n" +
            "          <dc:Bounds x=\"384\" y=\"110\" width=\"90\" height=\"20\" />\n" +
            "        </bpmndi:BPMNLabel>\n" +
            "      </bpmndi:BPMNEdge>\n" +
            "    </bpmndi:BPMNPlane>\n" +
            "  </bpmndi:BPMNDiagram>\n" +
            "</bpmn:definitions>";

    public AmeliaBpnImporterClient(String ameliaUrl) {
        super(ameliaUrl);
    }

    /**
     * Creates the BPNs in rootNode. If approve is set, placeholders are created first and then validated and approved with the real content.
     * @param rootNode The root node containing the BPNs
     * @param destinationRoot Specifies the parent folder of the created BPNs
     * @return Root node of the result tree
     */
    @NotNull
    public BpnTreeNode createBpns(@NotNull BpnTreeNode rootNode, @NotNull BpnTreeNode destinationRoot, boolean approve) throws Exception {
        // Unrevisioned source paths of the models whose validation or approval threw. They are
        // only logged at the end and are not returned.
        List<String> invalidBpns = new ArrayList<>();
        // Makes the source folders under the destination first, so every containing folder looked
        // up below already exists on the server.
        destinationRoot = createFolderStructure(rootNode, destinationRoot);
        List<BpnRevisionNode> fileNodes = rootNode.getRevisionNodes();
        Map<String, String> pathTransformationMap = new HashMap<>();
        Map<String, String> newFolderMap = new HashMap<>();
        Map<BpnRevisionNode, BpnRevisionNode> placeholders = new HashMap<>();
        for (BpnRevisionNode node : fileNodes) {
            // The leading "root" of the source path becomes the destination path, so the folders
            // below the BPN root keep their place below the destination, as createFolderStructure
            // made them. Both maps are keyed by the file's unrevisioned source path.
            pathTransformationMap.put(
                    node.getUnrevisionedPath(),
                    destinationRoot.path + node.getUnrevisionedPath().substring("root".length())
            );
            // For a model at unrevisioned path "root/A/M" in folder "root/A", with destination
            // path "root/D", the two maps get "root/D/A/M" and "root/D/A".
            String pathToOriginalContainingFolder = node.getContainingFolder();
            newFolderMap.put(
                    node.getUnrevisionedPath(),
                    destinationRoot.path + pathToOriginalContainingFolder.substring("root".length())
            );
        }

        // Re-reads the whole tree, with every revision, so folders made by createFolderStructure
        // appear with their server IDs and models never approved with their drafts. From here on
        // destinationRoot holds the full tree, not the destination folder, so later path lookups
        // start from the top.
        destinationRoot = getBpnTree(null,false);

        if (approve) {
            for (BpnRevisionNode node : fileNodes) {
                // Finds the containing folder in the full tree read above, using the destination
                // folder path recorded in newFolderMap.
                BpnTreeNode containingNode = destinationRoot.descendantWithPath(newFolderMap.get(node.getUnrevisionedPath()));
                // If the full tree lacks the folder, it is looked up once more in a tree read from
                // that folder's path alone, passing true instead of false.
                if (containingNode == null) {
                    log.warn(String.format("Containing node is null (node's original unrevisioned path=%s, new path=%s)! Trying to get it again...", node.getUnrevisionedPath(), newFolderMap.get(node.getUnrevisionedPath())));
                    BpnTreeNode altDestRoot = getBpnTree(newFolderMap.get(node.getUnrevisionedPath()),true);
                    containingNode = altDestRoot.descendantWithPath(newFolderMap.get(node.getUnrevisionedPath()));
                }

                String newPath = pathTransformationMap.get(node.getUnrevisionedPath());
                // Matches by full destination path under the containing folder, unlike the
                // non-approve branch below, which matches by child name.
                BpnTreeNode existingNode = containingNode.descendantWithPath(newPath);
                BpnRevisionNode placeholderNode;
                // Reusing the current revision of an existing model, or its latest one if it was
                // never approved, avoids creating a second model with the same name in the same
                // folder.
                if (existingNode != null && BpnModelNode.class.isInstance(existingNode)) {
                    // A model with the same path already exists
                    placeholderNode = ((BpnModelNode)existingNode).getCurrent();
                    if (placeholderNode == null)
                        placeholderNode = ((BpnModelNode)existingNode).getLatest();
                }
                else {
                    // A new model holding the placeholder XML, saved without approval. Its
                    // returned revision node carries the model and revision IDs that validation
                    // and approval send later.
                    placeholderNode = createBpnFromContent(containingNode, node.name, placeholderBpn, true);
                }
                // Keyed by source node, so the second pass can pair each placeholder with that
                // node's real content.
                placeholders.put(node, placeholderNode);
            }

            // Starts only once every model has a placeholder. Each model's failure is caught on
            // its own, so the loop goes on with the rest.
            for (BpnRevisionNode node : fileNodes) {
                try {
                    // validateBpn throws only for FAIL-level findings, and then submitAndApprove
                    // is skipped for that model.
                    validateBpn(placeholders.get(node), node.getContent());
                    submitAndApprove(placeholders.get(node), node.getContent());
                }
                catch(Exception ex) {
                    log.error("The BPN " + node.path + " couldn't be approved!");
                    // Even when approval fails, the real content is saved as a new unapproved
                    // revision of the placeholder, so the model does not keep the placeholder XML.
                    updateBpnWithContent(destinationRoot.descendantWithPath(newFolderMap.get(node.getUnrevisionedPath())), placeholders.get(node), node.getContent(), false);
                    invalidBpns.add(node.getUnrevisionedPath());
                }
            }

            // The header is logged even when every model was approved and the list below it is
            // empty.
            log.info("The following BPNs couldn't be approved:");
            log.info(String.join(System.lineSeparator(), invalidBpns));
            // Reads the tree again and returns the node at destinationRoot's path, so the result
            // shows the approved revisions.
            return getBpnTree(destinationRoot.path, true).descendantWithPath(destinationRoot.path);

        }

        // Without approve, each source revision's content goes straight to the destination, with
        // no validation or approval.
        for (BpnRevisionNode node : fileNodes) {
            BpnTreeNode containingNode = destinationRoot.descendantWithPath(newFolderMap.get(node.getUnrevisionedPath()));
            // Non-approve mode matches by direct child name. An existing model gets the content as
            // a new revision after its latest one, and anything else leads to a new model.
            BpnTreeNode existingNode = containingNode.childNamed(node.name);
            if (existingNode != null && BpnModelNode.class.isInstance(existingNode)) {
                updateBpnWithContent(containingNode, ((BpnModelNode)existingNode).getLatest(), node.getContent(), false);
            }
            else {
                createBpnFromContent(containingNode, node.name, node.getContent(), false);
            }
        }

        // Reads the tree again, so the returned node carries the server IDs of the models just
        // saved.
        return getBpnTree(destinationRoot.path, false).descendantWithPath(destinationRoot.path);
    }

    /**
     * Creates one folder named folderName directly under the given parent and returns a new,
     * detached folder node for it. Attaching that node to a tree is left to the caller.
     */
    @NotNull
    public BpnTreeNode createFolder(@NotNull String folderName, @NotNull BpnTreeNode parentInExistingStructure) throws Exception {
        Map<String,String> params = new HashMap<>();
        params.put("path", folderName);
        // A parent with no ID, such as a tree root, is sent with parent ID "0".
        params.put("pathParentId", parentInExistingStructure.id != null ? parentInExistingStructure.id : "0");
        HttpResponse response = performFormCall("/Amelia/bpn/createNewpath", params);
        if (response.getStatusLine().getStatusCode() == 200) {
            String responseString = getResponseAsString(response);
            int newFolderId;
            // The server answers either with the bare new ID or with a JSON object holding
            // folderId. A reply shorter than ten characters, such as "42", is parsed as the
            // number; a longer one is parsed as JSON.
            if (responseString.length() < 10) {
                newFolderId = Integer.parseInt(responseString);
            }
            else {
                String idString = new JsonParser().parse(responseString).getAsJsonObject().get("folderId").getAsString();
                newFolderId = Integer.parseInt(idString);
            }
            BpnTreeNode createdFolder =  new BpnFolderNode();
            createdFolder.domain = domainId;
            createdFolder.id = Integer.toString(newFolderId);
            createdFolder.name = folderName;
            // The path joins the parent path and the name; for example, "root/D" and "A" give
            // "root/D/A".
            createdFolder.path = parentInExistingStructure.path + "/" + folderName;
            return createdFolder;
        }
        else {
            // Any status other than 200 is turned into an exception carrying the reason phrase and
            // the code.
            throw new Exception("Couldn't create folder: " + response.getStatusLine().getReasonPhrase() + "(" + response.getStatusLine().getStatusCode() + ")");
        }
    }

    /**
     * Deletes folders only. A structure holding any BPN makes this overload throw.
     */
    public void deleteFolderStructure(@NotNull BpnTreeNode folderStructureRoot) throws Exception {
        deleteFolderStructure(folderStructureRoot, false);
    }

    public void deleteFolderStructure(@NotNull BpnTreeNode folderStructureRoot, boolean deleteBpns) throws Exception {
        // Collects every revision node under the root before anything is deleted.
        List<BpnRevisionNode> bpnFiles = folderStructureRoot.getRevisionNodes();
        if (deleteBpns) {
            for (BpnRevisionNode fileNode : bpnFiles) {
                // Stops at the first model the server does not delete. Models already removed stay
                // removed.
                if (!deleteBpn(fileNode)) {
                    throw new Exception("Could not delete the BPN " + fileNode.path + " (ID: " + fileNode.id + ")");
                }
            }
            // Re-read so the folder tree no longer lists the deleted models before the folder
            // rounds start.
            folderStructureRoot = getBpnTree(folderStructureRoot.path, true).descendantWithPath(folderStructureRoot.path);
        }
        else if(bpnFiles.size() > 0) {
            throw new Exception("The folder structure contains BPN files and can't be deleted.");
        }
        // Deletes in rounds. Each round removes the current leaf folders and then re-reads, so
        // their parents become leaves in the next round; a chain D/A/B needs one round per level.
        do {
            List<BpnTreeNode> leafFolders = folderStructureRoot.leafFolders();
            for (BpnTreeNode leaf : leafFolders) {
                if (!deleteFolder(leaf.id)) {
                    throw new Exception("Could not delete folder " + leaf.path + " (ID: " + leaf.id + ")");
                }
            }
            // Becomes null once the root folder's path no longer resolves in a fresh read, which
            // ends the loop.
            folderStructureRoot = getBpnTree(folderStructureRoot.path, true).descendantWithPath(folderStructureRoot.path);
        }while (folderStructureRoot != null);
    }

    /**
     * Returns false on a non-200 status or on any exception; exceptions are logged, not thrown.
     * The node's id is sent as modelId.
     */
    public boolean deleteBpn(@NotNull BpnTreeNode revisionNode) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("modelId", revisionNode.id);
            HttpResponse response = performFormCall("/Amelia/bpn/removeModel", params);
            return response.getStatusLine().getStatusCode() == 200;
        }
        catch (Exception ex) {
            log.error("Could not delete the BPN " + revisionNode.path + revisionNode.name, ex);
        }
        return false;
    }

    /**
     * Unlike deleteBpn, exceptions from the call propagate. Only a non-200 status gives false,
     * after the reason and code are logged.
     */
    boolean deleteFolder(@NotNull String folderId) throws Exception {
        Map<String,String> params = new HashMap<>();
        params.put("folderId", folderId);
        HttpResponse response = performFormCall("/Amelia/bpn/deleteFolder", params);
        if (response.getStatusLine().getStatusCode() == 200) {
            return true;
        }
        log.error("Failed to delete folder: {}({})", response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
        return false;
    }

    /**
     * Reads the whole file into memory and passes it to createBpnFromContent. A missing file
     * throws before any server call.
     */
    @NotNull
    BpnRevisionNode createBpn(@NotNull BpnTreeNode containingFolderNode, @NotNull String bpnName, @NotNull String filePath, boolean approve) throws Exception {
        File bpnFile = new File(filePath);
        String fileContent;
        if (!bpnFile.exists()) {
            throw new FileNotFoundException("The file " + filePath + " doesn't exist");
        }
        try {
            try(BufferedReader bpnReader = new BufferedReader(new FileReader(bpnFile))) {
                fileContent = Utils.readToEnd(bpnReader);
            }
        }
        catch (Exception ex) {
            // Read failures are logged and rethrown unchanged.
            log.error("The file " + filePath + " could not be read.", ex);
            throw ex;
        }

        return createBpnFromContent(containingFolderNode, bpnName, fileContent, approve);
    }

    /**
     * Saves a new model with the given XML in the folder and returns its revision node. When
     * approve is set, that content is also validated, submitted and approved.
     */
    @NotNull
    private BpnRevisionNode createBpnFromContent(@NotNull BpnTreeNode containingFolderNode, @NotNull String bpnName, @NotNull String fileContent, boolean approve) throws Exception {
        Map<String,String> params = new HashMap<>();
        String path = containingFolderNode.path;
        // "root/A" becomes "/A", because substring(4) keeps the slash. A path without the "root/"
        // prefix, such as "A", only gains a leading slash and becomes "/A".
        if (path.startsWith("root/")) {
            path = path.substring(4);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        params.put("path", path);
        params.put("modelName", bpnName);
        // The folder's server ID. createBpns passes folders taken from a re-read tree, so they
        // carry one.
        params.put("pathParentId", containingFolderNode.id);
        params.put("revisionXml", fileContent);
        params.put("description", "Imported by Sam T's tool. If broken, blame him.");

        HttpResponse response = performFormCall("/Amelia/bpn/saveNewCreatedModel", params);
        String responseString = getResponseAsString(response);
        BpnRevisionNode created;
        try {
            // The usual reply is JSON whose data object describes the new revision. Any parse
            // failure, including a missing data field, falls to the catch block.
            JsonObject responseAsObject = new JsonParser().parse(responseString).getAsJsonObject();
            JsonObject responseData = responseAsObject.get("data").getAsJsonObject();
            created = new BpnRevisionNode(responseData, false);
        }
        catch(Exception ex) {
            // A bare "OK" means the save succeeded without details. Any other reply that isn't the
            // expected JSON becomes an exception.
            if (responseString.equals("OK")) {
                // The model save was successful, but we don't know its new ID. We need to retrieve it somehow.
                BpnTreeNode folderNode = getBpnTree(path, false);
                // Newest revision first
                List<BpnRevisionNode> revisions = folderNode.descendantsNamed(bpnName).stream()
                        .filter(BpnRevisionNode.class::isInstance)
                        .map(node -> (BpnRevisionNode)node)
                        .sorted((n1, n2) -> {
                            // Compares "major.minor" revisions as numbers, newest first. For
                            // "1.2", "1.10" and "2.0" the order is 2.0, 1.10, 1.2, so
                            // revisions.get(0) is the highest revision.
                            String[] n1RevisionComps = n1.revision.split("\\.");
                            int major0 = Integer.parseInt(n1RevisionComps[0]);

                            String[] n2RevisionComps = n2.revision.split("\\.");
                            int major1 = Integer.parseInt(n2RevisionComps[0]);

                            if (major0 == major1){
                                int minor0 = Integer.parseInt(n1RevisionComps[1]);
                                int minor1 = Integer.parseInt(n2RevisionComps[1]);
                                return minor1 < minor0 ? -1 : 1;
                            }
                            return major1 < major0 ? -1 : 1;
                        })
                        .collect(Collectors.toList());

                if (revisions.size() == 0) {
                    throw new Exception("saveNewCreatedModel returned OK, but the new model was not created.");
                }

                created = revisions.get(0);
            }
            else {
                throw new Exception("Couldn't save the BPN. Response was " + responseString);
            }
        }
        // The path is rebuilt as folder, name and revision; for example, "root/D/A", model "M" and
        // revision "1.0" give "root/D/A/M/1.0".
        created.path = containingFolderNode.path + "/" + created.name + "/" + created.revision;

        // Validation runs first, so failing content is never submitted. The returned node is then
        // the approved revision rather than the saved draft.
        if (approve) {
            validateBpn(created, fileContent);
            created = submitAndApprove(created, fileContent);
        }
        return created;
    }

    /**
     * Sends the content for validation against the given revision. It returns normally on success
     * and throws only when some finding has severity FAIL.
     */
    private void validateBpn(@NotNull BpnRevisionNode created, @NotNull String fileContent) throws Exception {
        Map<String, String> params = createValidationParams(created, fileContent);

        HttpResponse response = performFormCall("/Amelia/bpn/validateModel", params);

        String responseAsString = getResponseAsString(response);
        log.info("Validation response: " + responseAsString);

        JsonObject validationResult = new JsonParser().parse(responseAsString).getAsJsonObject();
        // A passing result returns at once, and the rule list is not read.
        if (validationResult.get("validationPassed").getAsBoolean()) {
            return;
        }

        List<String> messages = new ArrayList<>();
        boolean failed = false;

        // Each affected resource of each rule yields one message. For example, severity "FAIL",
        // name "Task", id "T1", preMessage "Missing ", list entries "a" and "b", and postMessage
        // "." give "FAIL: Task (T1): Missing ab.", since list entries are joined without a
        // separator.
        JsonArray issues = validationResult.get("bpnValidationRuleResultList").getAsJsonArray();
        for (JsonElement ruleElement: issues) {
            JsonObject rule = ruleElement.getAsJsonObject();
            JsonArray affectedResources = rule.get("affectedResourceInfoList").getAsJsonArray();
            for (JsonElement affectedResourceElement: affectedResources) {
                String affectedResourceMsg = "";
                JsonObject affectedResource = affectedResourceElement.getAsJsonObject();
                String severity = affectedResource.get("bpnValidationSeverityLevel").getAsString();
                affectedResourceMsg += severity + ": ";
                String resourceIdAndName = String.format("%s (%s)",
                        affectedResource.get("affectedResourceName").getAsString(),
                        affectedResource.get("affectedResourceId").getAsString());
                affectedResourceMsg += resourceIdAndName + ": ";
                JsonObject message = affectedResource.get("message").getAsJsonObject();
                affectedResourceMsg += message.get("preMessage").getAsString();
                JsonArray listMessages = message.get("listMessages").getAsJsonArray();
                StringBuilder affectedResourceMsgBuilder = new StringBuilder(affectedResourceMsg);
                for (JsonElement listMsgElement: listMessages) {
                    affectedResourceMsgBuilder.append(listMsgElement.getAsString());
                }
                affectedResourceMsg = affectedResourceMsgBuilder.toString();
                affectedResourceMsg += message.get("postMessage").getAsString();
                messages.add(affectedResourceMsg);
                // Only FAIL sets failed. Other severities are just logged, so a result with
                // validationPassed false but no FAIL finding returns normally.
                if (severity.equals("FAIL")) {
                    failed = true;
                    log.error(affectedResourceMsg);
                }
                else {
                    log.info(affectedResourceMsg);
                }
            }
        }
        if (failed) {
            // The exception text lists every message, including the ones that are not FAIL.
            throw new Exception("BPN validation failed: " + String.join(System.lineSeparator(), messages));
        }
    }

    /**
     * Validation, submission and approval all use this same parameter set. It names the model by
     * domain, model ID and revision ID and carries the XML.
     */
    @NotNull
    private static Map<String, String> createValidationParams(@NotNull BpnRevisionNode created, @NotNull String fileContent) {
        Map<String,String> params = new HashMap<>();
        params.put("domainId", String.valueOf(created.domain));
        params.put("revisionId", String.valueOf(created.revisionId));
        params.put("revisionXml", fileContent);
        params.put("description", "Imported by Sam T's tool. If broken, blame him.");
        params.put("modelId", created.id);
        return params;
    }

    /**
     * Submits and then approves the given revision, then reads that model's revisions from the
     * server to find and return the resulting one.
     */
    @NotNull
    private BpnRevisionNode submitAndApprove(@NotNull BpnRevisionNode created, @NotNull String fileContent) throws Exception {
        Map<String, String> params = createValidationParams(created, fileContent);
        HttpResponse submitResponse = performFormCall("/Amelia/bpn/submit-model.do", params);
        log.info("SUBMIT response: " + getResponseAsString(submitResponse));
        // Approval is sent whatever the submit status was. Both responses are only logged, never
        // checked.
        HttpResponse approveResponse = performFormCall("/Amelia/bpn/approve-model.do", params);
        log.info("APPROVE response: " + getResponseAsString(approveResponse));
        // Looks up the model's revisions under its unrevisioned path. The first listed revision
        // that is later than the draft is returned, so the listing order decides between several
        // later ones.
        BpnTreeNode revisionsRoot = getBpnTree(created.getUnrevisionedPath(), true);
        List<BpnRevisionNode> nodes = revisionsRoot.getRevisionNodes();
        if (nodes.size() == 0) {
            throw new Exception("Could not find the approved BPN file node.");
        }
        for (BpnRevisionNode fileNode : nodes) {
            if (fileNode.isLaterRevisionOf(created)) {
                return fileNode;
            }
        }
        // Reached when revisions exist but none is later than the draft.
        throw new Exception("Could not find the approved BPN file node.");
    }

    /**
     * Walks the leaf folder's path below existingStructureRoot, reusing children with matching
     * names and creating any that are missing. It returns the deepest folder.
     */
    @NotNull
    private BpnTreeNode createFolder(@NotNull BpnTreeNode childlessFolder, @NotNull BpnTreeNode existingStructureRoot) throws Exception {
        List<String> folderPath = Arrays.asList(childlessFolder.path.split("/"));
        BpnTreeNode currentNode = existingStructureRoot;
        for (String pathComponent: folderPath) {
            // Each "root" component is skipped, because the walk already starts at the
            // destination; "root/A/B" is therefore built as destination/A/B.
            if (pathComponent.equals("root")) {
                continue;
            }
            BpnTreeNode selectedChild = null;

            for (BpnTreeNode child : currentNode.getChildren()) {
                if (child.name.equals(pathComponent)) {
                    selectedChild = child;
                    break;
                }
            }
            if (selectedChild != null) {
                currentNode = selectedChild;
            }
            else {
                // Attaching the new node keeps the in-memory tree current, so leaves that share a
                // prefix reuse it. For "root/A/B" and then "root/A/C", folder A is created only
                // once.
                BpnTreeNode newNode = createFolder(pathComponent, currentNode);
                currentNode.addChild(newNode);
                currentNode = newNode;
            }
        }
        return currentNode;
    }

    @NotNull
    private BpnTreeNode createFolderStructure(@NotNull BpnTreeNode sourceStructureRoot, @NotNull BpnTreeNode destinationStructureRoot) throws Exception {
        // Re-reads the destination first, so folders that already exist are seen and not created
        // again.
        destinationStructureRoot = getBpnTree(destinationStructureRoot.path, true).descendantWithPath(destinationStructureRoot.path);
        // Leaf folders are enough, because walking each leaf's path also creates every missing
        // ancestor.
        List<BpnTreeNode> leafFolders = sourceStructureRoot.leafFolders();
        for (BpnTreeNode leafFolder : leafFolders) {
            createFolder(leafFolder, destinationStructureRoot);
        }
        // Re-reads again so the returned node carries the server IDs of the folders just made.
        return getBpnTree(destinationStructureRoot.path, true).descendantWithPath(destinationStructureRoot.path);
    }

    /**
     * Saves the XML as a new revision of an existing model, identified by the model ID, revision
     * ID and status of toUpdate. It returns the new revision node, optionally validated and
     * approved.
     */
    @NotNull
    private BpnRevisionNode updateBpnWithContent(@NotNull BpnTreeNode containingFolderNode, @NotNull BpnRevisionNode toUpdate, @NotNull String fileContent, boolean approve) throws Exception {
        Map<String,String> params = new HashMap<>();
        String path = containingFolderNode.path;
        // substring(5) drops the whole "root/" prefix, so "root/D/A" becomes "D/A". No leading
        // slash is added here, unlike in createBpnFromContent.
        if (path.startsWith("root/")) {
            path = path.substring(5);
        }
        params.put("path", path);
        params.put("modelId", toUpdate.id);
        params.put("revisionId", String.valueOf(toUpdate.revisionId));
        params.put("modelStatus", toUpdate.modelStatus);
        params.put("revisionXml", fileContent);
        // Sends the session token inherited from the base client.
        params.put("userDetails", String.valueOf(token));
        params.put("modelEdited", "true");

        HttpResponse response = performFormCall("/Amelia/bpn/saveModel", params);
        String responseString = getResponseAsString(response);
        BpnRevisionNode created;
        try {
            JsonObject responseAsObject = new JsonParser().parse(responseString).getAsJsonObject();
            JsonObject responseData = responseAsObject.get("data").getAsJsonObject();
            created = new BpnRevisionNode(responseData, false);
        }
        catch(Exception ex) {
            // Same recovery as in createBpnFromContent: a bare "OK" triggers a re-read that finds
            // the newest revision with the model's name.
            if (responseString.equals("OK")) {
                // The model save was successful, but we don't know its new ID. We need to retrieve it somehow.
                BpnTreeNode folderNode = getBpnTree(path, false);
                // Newest revision first
                List<BpnRevisionNode> revisions = folderNode.descendantsNamed(toUpdate.name).stream()
                        .filter(BpnRevisionNode.class::isInstance)
                        .map(node -> (BpnRevisionNode)node)
                        .sorted((n1, n2) -> {
                            // The same ordering as in createBpnFromContent: "2.0" comes before
                            // "1.10", and "1.10" comes before "1.2".
                            String[] n1RevisionComps = n1.revision.split("\\.");
                            int major0 = Integer.parseInt(n1RevisionComps[0]);

                            String[] n2RevisionComps = n2.revision.split("\\.");
                            int major1 = Integer.parseInt(n2RevisionComps[0]);

                            if (major0 == major1){
                                int minor0 = Integer.parseInt(n1RevisionComps[1]);
                                int minor1 = Integer.parseInt(n2RevisionComps[1]);
                                return minor1 < minor0 ? -1 : 1;
                            }
                            return major1 < major0 ? -1 : 1;
                        })
                        .collect(Collectors.toList());

                if (revisions.size() == 0) {
                    throw new Exception("saveNewCreatedModel returned OK, but the new model was not created.");
                }

                created = revisions.get(0);
            }
            else {
                throw new Exception("Couldn't save the BPN. Response was " + responseString);
            }
        }
        // Adds "root/" back in front; for example, path "D/A", model "M" and revision "1.1" give
        // "root/D/A/M/1.1".
        created.path = "root/" + path + "/" + created.name + "/" + created.revision;

        // The same order as on creation: validate, then submit and approve, and return the
        // approved revision.
        if (approve) {
            validateBpn(created, fileContent);
            created = submitAndApprove(created, fileContent);
        }
        return created;
    }
}
