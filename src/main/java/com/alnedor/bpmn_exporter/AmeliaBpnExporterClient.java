/*
 * Builds a tree of BPN folders, models and revisions from an Amelia server, and downloads revision
 * files from it. getBpnTree sends one getTree RPC whose search text comes from the requested path.
 * The two subtree methods then turn the returned JSON into BpnFolderNode, BpnModelNode and
 * BpnRevisionNode objects. Where a node's contents were not loaded, they fetch folder children or
 * model revisions with extra GET calls. getBpnContent later fetches one revision's .bpmn file
 * using the inherited client, baseUrl and addHeaders.
 */
package com.alnedor.bpmn_exporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.alnedor.amelia_admin_client.AmeliaAdminClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmeliaBpnExporterClient extends AmeliaAdminClient implements BpnContentSource {

    private static final Logger log = LoggerFactory.getLogger(AmeliaBpnExporterClient.class);


    @NotNull
    public BpnTreeNode getBpnTree(@Nullable String path, boolean approvedOnly) throws Exception {
        Map<String, Object> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        // The search text is the last component that is neither blank nor "root". For example,
        // "root/Sales/Leads" gives "Leads". It stays "" when path is null or holds only "root".
        String searchText = "";
        if (path != null) {
            String[] pathComponents = path.split("/");
            for (String pathComponent : pathComponents) {
                if (!pathComponent.trim().isEmpty() && !pathComponent.equals("root")) {
                    searchText = pathComponent;
                }
            }
        }
        params.put("searchText", searchText);
        params.put("node", "root");
        HttpResponse getTreeResponse = performRpcCall("directBpnModelService", "getTree", params, headers);
        JsonArray treeAsArray = getResponseAsJsonArray(getTreeResponse);
        // The RPC reply is an array whose first element wraps the tree in "result"; that object is
        // the top JSON node passed to subtree.
        JsonObject result = treeAsArray.get(0).getAsJsonObject().get("result").getAsJsonObject();
        @NotNull BpnTreeNode rootNode = subtree(result, path, approvedOnly);
        // The returned root always gets the path "root", whatever filter path was requested.
        rootNode.path = "root";
        return rootNode;
    }


    @NotNull
    private JsonArray getChildrenOfFolder(@NotNull BpnTreeNode folderNode) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("parentId", folderNode.id);
        HttpResponse response = performGetCall("/Amelia/bpn/getAllChildrenOfFolder", parameters, true);
        return getResponseAsJsonArray(response);
    }


    /**
     * Sends the model's id as modelId; the reply array is used as the model's revision children in
     * subtree.
     */
    @NotNull
    private JsonArray getRevisionsOfModel(@NotNull BpnTreeNode modelNode) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("modelId", modelNode.id);
        HttpResponse response = performGetCall("/Amelia/bpn/getAllChildrenOfModel", parameters, true);
        return getResponseAsJsonArray(response);
    }


    AmeliaBpnExporterClient(@NotNull String ameliaUrl) {
        super(ameliaUrl);
    }


    /**
     * Normalises the filter path so that it always starts with "root". A null or blank path
     * becomes "root", "/Sales" becomes "root/Sales", and "root/Sales" is kept as is. The built top
     * node is then named "root".
     */
    @NotNull
    private BpnTreeNode subtree(@NotNull JsonObject jsonTreeNode, @Nullable String path, boolean approvedOnly) throws Exception {
        if (path == null || path.trim().isEmpty()) {
            path = "root";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.startsWith("root")) {
            path = "root/" + path;
        }
        BpnTreeNode rootNode = subtree(jsonTreeNode, path, "root", approvedOnly);
        rootNode.name = "root";
        return rootNode;
    }


    @NotNull
    private BpnTreeNode subtree(@NotNull JsonObject jsonTreeNode, @NotNull String path, @NotNull String currentFolder,
                                boolean approvedOnly) throws Exception {
        // The leading "root" is removed, leaving the filter relative to the root. For example
        // "root/Sales" gives "/Sales".
        String pathFilter = path.startsWith("root") ? path.substring("root".length()) : "";
        JsonArray children = jsonTreeNode.get("children").getAsJsonArray();
        // A childless UNASSIGNED node with a modelId is returned as a revision, with a path of
        // folder/name/revision, such as "root/Sales/Order/1.2". With approvedOnly set, only nodes
        // flagged current qualify. Any other node falls through to the folder/model branch below.
        if (children == null || children.size() == 0) {
            String nodeType = jsonTreeNode.get("type").getAsString();
            if (nodeType.equals("UNASSIGNED")) {
                if (!jsonTreeNode.get("modelId").equals(JsonNull.INSTANCE)) {
                    boolean addNode = true;
                    if (approvedOnly) {
                        addNode = jsonTreeNode.get("current").getAsBoolean();
                    }
                    if (addNode) {
                        BpnRevisionNode current = new BpnRevisionNode(jsonTreeNode, approvedOnly);
                        current.path = currentFolder + "/" + current.name + "/" + current.revision;
                        return current;
                    }
                }
            }
        }
        // A FOLDER node's own path becomes the folder passed to its children. A MODEL node keeps
        // the current folder, and its path is folder/modelName. Any other type, including a
        // skipped leaf, becomes an empty folder node with the path "root".
        BpnTreeNode output;
        String subfolder = currentFolder;
        if (jsonTreeNode.get("type").getAsString().equals("FOLDER")) {
            output = new BpnFolderNode(jsonTreeNode);
            subfolder = output.path;
        } else {
            if (jsonTreeNode.get("type").getAsString().equals("MODEL")) {
                output = new BpnModelNode(jsonTreeNode, subfolder);
            } else {
                output = new BpnFolderNode();
                output.path = "root";
            }
        }
        // A single child with a null id stands for contents not yet loaded. Folders reload by
        // parentId, and models reload their revisions when that child has no revisionId. If the
        // fetch fails, the error is logged and thrown, so no tree is returned incomplete.
        if (children != null && children.size() == 1 && output.id != null) {
            JsonObject suspectChild = children.get(0).getAsJsonObject();
            Object id = suspectChild.get("id");
            if (id.equals(JsonNull.INSTANCE)) {
                try {
                    children = jsonTreeNode.get("type").getAsString().equals("FOLDER") ? getChildrenOfFolder(output) :
                            suspectChild.get("revisionId").equals(JsonNull.INSTANCE) ? getRevisionsOfModel(output) :
                                    children;
                } catch (Exception ex) {
                    log.error("Failed to get subtree", ex);
                    throw ex;
                }
            }
        } else if (children == null) {
            // With no children array, the node is returned as built, with no children.
            return output;
        }
        // A child is visited when there is no filter, when its path is null, or when either path
        // is a prefix of the other. For example, with the filter "/Sales/Q1", "/Sales" (an
        // ancestor) and "/Sales/Q1/Old" (a descendant) pass, but "/Support" is skipped.
        for (int i = 0; i < children.size(); i++) {
            JsonObject child = children.get(i).getAsJsonObject();
            if (pathFilter.isEmpty() || child.get("path").equals(JsonNull.INSTANCE) ||
                    pathFilter.startsWith(child.get("path").getAsString()) ||
                    child.get("path").getAsString().startsWith(pathFilter)) {
                BpnTreeNode subtree = subtree(child, path, subfolder, approvedOnly);
                if (subtree != null) {
                    output.getChildren().add(subtree);
                }
            }
        }
        return output;
    }


    @Override
    public String getBpnContent(BpnRevisionNode revisionNode) throws IOException, IllegalArgumentException {
        if (revisionNode instanceof BpnDiskFileNode || revisionNode instanceof BpnZipEntryNode) {
            throw new IllegalArgumentException("The given BPN is a " + revisionNode.getClass().getName() +
                    ", which is illegal here.");
        }
        HttpGet downloadRequest = new HttpGet(revisionNode.getUrl(this.baseUrl));
        this.addHeaders(downloadRequest);
        downloadRequest.setHeader("Accept", "*/*");
        downloadRequest.setHeader("Accept-Encoding", "gzip, deflate, br");
        HttpResponse downloadResponse = this.client.execute(downloadRequest);
        StringBuilder bpnFileContentBuilder = new StringBuilder();
        // The body is decoded as UTF-8 and read line by line, with "\n" appended after every line.
        // Line endings therefore come out as "\n", and the result ends with a newline even if the
        // file had none.
        try (BufferedReader responseReader = new BufferedReader(new InputStreamReader(downloadResponse.getEntity()
                .getContent(), "UTF8"))) {
            String line;
            while ((line = responseReader.readLine()) != null) {
                bpnFileContentBuilder.append(line).append("\n");
            }
        }
        return bpnFileContentBuilder.toString();
    }

}
