package com.alnedor.bpmn_exporter;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BpnModelNode extends BpnTreeNode {

    BpnModelNode(@NotNull JsonObject jsonNode, @NotNull String containingFolderPath) {
        super(jsonNode);
        // For example folder "root/Sales" and model "Order" give "root/Sales/Order".
        this.path = containingFolderPath + "/" + jsonNode.get("modelName").getAsString();
        this.id = jsonNode.get("id").getAsString();
    }


    /**
     * Drops every revision child except getCurrent(). If that is null, all revisions go.
     * Non-revision children stay.
     */
    public void keepCurrentOnly() {
        BpnRevisionNode currentNode = this.getCurrent();

        List<BpnRevisionNode> nodesToDelete = this.children.stream().filter((node) ->
                BpnRevisionNode.class.isInstance(node) && node != currentNode).map(node ->
                (BpnRevisionNode) node).collect(Collectors.toList());
        this.children.removeAll(nodesToDelete);
    }

    @Nullable
    BpnRevisionNode getCurrent() {
        Optional<BpnRevisionNode> currentOpt = this.children.stream().filter(child ->
                BpnRevisionNode.class.isInstance(child) && ((BpnRevisionNode) child).isCurrent).map(child ->
                (BpnRevisionNode) child).findFirst();
        // Returns the first revision flagged current, or else the first APPROVED one, or else
        // null.
        return currentOpt.orElse(this.getApproved());
    }


    @Nullable
    private BpnRevisionNode getApproved() {
        Optional<BpnRevisionNode> approvedOpt = this.children.stream().filter(child ->
                BpnRevisionNode.class.isInstance(child) && ((BpnRevisionNode) child).modelStatus.equals("APPROVED")).map(
                child -> (BpnRevisionNode) child).findFirst();
        return approvedOpt.orElse(null);
    }

}
