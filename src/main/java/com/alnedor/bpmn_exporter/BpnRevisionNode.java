/*
 * Leaf of the BPN tree for one revision of a model, filled from server JSON or set up by
 * subclasses. Its content is fetched lazily through a BpnContentSource and cached. It refuses
 * children: addChild and removeChild return false, and getChildren returns null. Its path ends in
 * the revision number, which getUnrevisionedPath and getContainingFolder strip off.
 * isLaterRevisionOf compares dotted major.minor revision numbers.
 */
package com.alnedor.bpmn_exporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BpnRevisionNode extends BpnTreeNode {

    /**
     * Stays null until a fetch returns non-empty text; empty results are not cached.
     */
    String cachedContent;
    boolean isCurrent;
    String modelStatus;
    /**
     * A dotted number such as "2.3"; it is the last path component and is parsed by
     * isLaterRevisionOf.
     */
    String revision;
    /**
     * Goes into the download URL built by getUrl.
     */
    int revisionId;


    BpnRevisionNode() {
        this.cachedContent = null;
        this.isCurrent = false;
    }


    /**
     * When children is null or empty, the JSON node is itself the revision. If it has no
     * revisionNumber, only domain, id and name are set. Otherwise the children are scanned: with
     * approvedOnly, the first APPROVED child wins and ends the scan. Else every current child
     * overwrites the fields, so the last current one is kept.
     */
    public BpnRevisionNode(@NotNull JsonObject nodeAsJson, boolean approvedOnly) {
        this.cachedContent = null;
        this.isCurrent = false;
        this.domain = nodeAsJson.get("domainId").getAsInt();
        this.id = nodeAsJson.get("modelId").getAsString();
        this.name = nodeAsJson.get("modelName").getAsString();
        if (nodeAsJson.get("children").equals(JsonNull.INSTANCE) ||
                nodeAsJson.get("children").getAsJsonArray().size() == 0) {
            if (nodeAsJson.get("revisionNumber").equals(JsonNull.INSTANCE)) {
                return;
            }
            this.revision = nodeAsJson.get("revisionNumber").getAsString();
            this.revisionId = nodeAsJson.get("revisionId").getAsInt();
            this.modelStatus = nodeAsJson.get("approvalStatus").equals(JsonNull.INSTANCE) ? null :
                    nodeAsJson.get("approvalStatus").getAsString();
            this.isCurrent = nodeAsJson.get("current").getAsBoolean();
            return;
        }
        if (nodeAsJson.get("children").equals(JsonNull.INSTANCE)) {
            return;
        }
        JsonArray children = nodeAsJson.get("children").getAsJsonArray();
        for (JsonElement revisionElement : children) {
            JsonObject revision = revisionElement.getAsJsonObject();
            if (approvedOnly && !revision.get("approvalStatus").equals(JsonNull.INSTANCE) &&
                    revision.get("approvalStatus").getAsString().equals("APPROVED")) {
                this.revision = revision.get("revisionNumber").getAsString();
                this.revisionId = revision.get("revisionId").getAsInt();
                this.modelStatus = revision.get("approvalStatus").getAsString();
                this.isCurrent = revision.get("current").getAsBoolean();
                return;
            } else if (revision.get("current").getAsBoolean()) {
                this.isCurrent = true;
                this.revision = revision.get("revisionNumber").getAsString();
                this.revisionId = revision.get("revisionId").getAsInt();
                this.modelStatus = revision.get("approvalStatus").equals(JsonNull.INSTANCE) ? null :
                        revision.get("approvalStatus").getAsString();
            }
        }
    }


    @Override
    public boolean addChild(BpnTreeNode child) {
        return false;
    }


    @Override
    @Nullable
    public List<BpnTreeNode> getChildren() {
        return null;
    }


    @NotNull
    public String getContainingFolder() {
        String unrevisionedPath = getUnrevisionedPath();
        // For example, "root/Sales/Order/1.2" becomes "root/Sales/Order" and then "root/Sales".
        return unrevisionedPath.substring(0, unrevisionedPath.lastIndexOf("/"));
    }


    @NotNull
    public String getUnrevisionedPath() {
        // A node without a revision keeps its whole path; otherwise the last path component, the
        // revision, is cut off.
        return this.revision == null ? this.path : this.path.substring(0, this.path.lastIndexOf("/"));
    }


    @NotNull
    public String getUrl(@NotNull String baseUrl) {
        return String.format("%s/Amelia/bpn/model-%s-%d-%d.bpmn", baseUrl, this.id, revisionId, domain);
    }


    @Override
    public boolean removeChild(BpnTreeNode child) {
        return false;
    }


    @Override
    @NotNull
    public String toString() {
        return String.format("BPN %s/%s/%s, ID: %s, domain: %d, revision ID: %d", this.path, this.name, this.revision,
                this.id, this.domain, revisionId);
    }


    public void writeContent(OutputStream writeTo, Object... params) throws IllegalArgumentException, IOException {
        String content = getContent(params);
        // Closing the writer at the end of the try block also closes the caller's stream writeTo.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(writeTo, "UTF8"))) {
            writer.write(content);
            writer.flush();
        }
    }


    @NotNull
    public String getContent(Object... params) throws IllegalArgumentException, IOException {
        // A cached text is returned at once, ignoring params. Otherwise the first parameter must
        // implement BpnContentSource, or IllegalArgumentException is thrown.
        if (cachedContent != null) {
            return cachedContent;
        }
        if (params == null || params.length == 0 || !BpnContentSource.class.isAssignableFrom(params[0].getClass())) {
            throw new IllegalArgumentException("This method excepts an AmeliaBpnExporterClient as a parameter.");
        }
        BpnContentSource contentSource = (BpnContentSource) params[0];
        String bpnFileContent = contentSource.getBpnContent(this);
        // Null or empty text is not cached and is returned as "", so the next call fetches it
        // again.
        this.cachedContent = bpnFileContent == null || bpnFileContent.isEmpty() ? null : bpnFileContent;
        return cachedContent != null ? cachedContent : "";
    }


    /**
     * Returns false when the unrevisioned paths differ. Otherwise it compares the major parts,
     * then the minor parts, numerically, so "1.10" is later than "1.9" and equal numbers give
     * false. Both revisions need a major and a minor part.
     */
    boolean isLaterRevisionOf(@NotNull BpnRevisionNode other) {
        String pathWithoutRevision = this.getUnrevisionedPath();
        String otherPathWithoutRevision = other.getUnrevisionedPath();
        if (!pathWithoutRevision.equals(otherPathWithoutRevision)) {
            return false;
        }
        String[] revisionComponents = this.revision.split("\\.");
        String[] otherRevComponents = other.revision.split("\\.");
        if (Integer.parseInt(revisionComponents[0]) < Integer.parseInt(otherRevComponents[0])) {
            return false;
        }
        if (Integer.parseInt(revisionComponents[0]) > Integer.parseInt(otherRevComponents[0])) {
            return true;
        }
        return Integer.parseInt(revisionComponents[1]) > Integer.parseInt(otherRevComponents[1]);
    }

}
