/*
 * Model node whose children are revision nodes. getLatest picks the highest revision number.
 * getCurrent picks the revision flagged current or, failing that, the first approved one.
 * keepLatestOnly prunes every revision except the latest.
 */
package com.alnedor.bpmn_exporter;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BpnModelNode extends BpnTreeNode {

    /**
     * For example, the folder "root/Sales" and modelName "Order" give the path "root/Sales/Order".
     * The id is read from "id", not from "modelId".
     */
    BpnModelNode(@NotNull JsonObject jsonNode, @NotNull String containingFolderPath) {
        super(jsonNode);
        this.path = containingFolderPath + "/" + jsonNode.get("modelName").getAsString();
        this.id = jsonNode.get("id").getAsString();
    }


    /**
     * Drops every revision child except getLatest(). If that is null, all revisions go.
     * Non-revision children stay.
     */
    public void keepLatestOnly() {
        BpnRevisionNode latestNode = this.getLatest();

        List<BpnRevisionNode> nodesToDelete = this.children.stream().filter((node) ->
                BpnRevisionNode.class.isInstance(node) && node != latestNode).map(node ->
                (BpnRevisionNode) node).collect(Collectors.toList());
        this.children.removeAll(nodesToDelete);
    }

    @Nullable
    BpnRevisionNode getCurrent() {
        Optional<BpnRevisionNode> currentOpt = this.children.stream().filter(child ->
                BpnRevisionNode.class.isInstance(child) && ((BpnRevisionNode) child).isCurrent).map(child ->
                (BpnRevisionNode) child).findFirst();
        return currentOpt.orElse(this.getApproved());
    }


    /** The revision child with the highest revision number, approved or not, or null. */
    @Nullable
    BpnRevisionNode getLatest() {
        BpnRevisionNode latest = null;
        for (BpnTreeNode child : this.children) {
            // Comparison goes through isLaterRevisionOf, which is false for revisions with
            // different unrevisioned paths. Against such a child, the earlier pick is kept.
            if (BpnRevisionNode.class.isInstance(child) && (latest == null || ((BpnRevisionNode) child).isLaterRevisionOf(latest)))
                latest = (BpnRevisionNode) child;
        }
        return latest;
    }


    @Nullable
    private BpnRevisionNode getApproved() {
        Optional<BpnRevisionNode> approvedOpt = this.children.stream().filter(child ->
                BpnRevisionNode.class.isInstance(child) && "APPROVED".equals(((BpnRevisionNode) child).modelStatus)).map(
                child -> (BpnRevisionNode) child).findFirst();
        return approvedOpt.orElse(null);
    }

}
