/*
 * Folder node in the BPN tree. getModelNodes collects model nodes recursively: a folder's direct
 * model children come first, followed by those found in each subfolder, taken in child order.
 */
package com.alnedor.bpmn_exporter;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class BpnFolderNode extends BpnTreeNode {

    /**
     * Copies the common fields from a server JSON tree node; the no-argument constructor leaves
     * them to be set by the caller.
     */
    BpnFolderNode(JsonObject jsonTreeNode) {
        super(jsonTreeNode);
    }


    public BpnFolderNode() {
    }


    @NotNull
    public List<BpnModelNode> getModelNodes() {
        List<BpnModelNode> output = new ArrayList<>();
        output.addAll(children.stream().filter(BpnModelNode.class::isInstance).map(child -> (BpnModelNode) child).collect(
                Collectors.toList()));
        children.stream().filter(BpnFolderNode.class::isInstance).forEach((child) ->
                output.addAll(((BpnFolderNode) child).getModelNodes()));
        return output;
    }
}
