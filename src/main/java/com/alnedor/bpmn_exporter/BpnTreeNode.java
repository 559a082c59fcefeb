/*
 * A node of an in-memory BPN tree, with folder and revision subclasses; each node is identified by
 * a slash-separated path that starts with "root". Nodes are built from JSON tree entries or
 * directly, and are linked with addChild. The tree can then be searched by path or name, walked to
 * collect revisions or leaf folders, and pruned of subtrees that hold no revision.
 * ensureContainingFolderExists grows the tree by creating any folders missing along a revision's
 * folder path.
 */
package com.alnedor.bpmn_exporter;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BpnTreeNode {
    public String name;
    public String id;
    public int domain;
    public String path;

    /**
     * Children in insertion order; getChildren returns this live list, so changes callers make to
     * it change the tree.
     */
    final List<BpnTreeNode> children = new ArrayList<>();

    /**
     * Builds a node from a JSON tree entry. A JSON null "path" gives the root path "root".
     * "folderId" takes precedence over "id", and `id` is null only when both are JSON null.
     */
    BpnTreeNode(JsonObject asJson) {
        this();
        // The JSON path is appended right after "root", so "/A/b" gives "root/A/b".
        this.path = "root" + (asJson.get("path").equals(JsonNull.INSTANCE) ? "" : asJson.get("path").getAsString());
        if (asJson.get("folderId").equals(JsonNull.INSTANCE))
            if (asJson.get("id").equals(JsonNull.INSTANCE))
                this.id = null;
            else this.id = asJson.get("id").getAsString();
        else this.id = asJson.get("folderId").getAsString();

        this.name = asJson.get("text").getAsString();
    }

    BpnTreeNode() {
    }

    /**
     * Depth-first search that skips every subtree whose path is not a string prefix of the target.
     * It returns the first match, or null.
     */
    public BpnTreeNode descendantWithPath(String path) {
        if (this.path.equals(path)) return this;
        else if (!path.startsWith(this.path)) return null;
        else {
            for (BpnTreeNode child : children) {
                BpnTreeNode descendantOfChild = child.descendantWithPath(path);
                if (descendantOfChild != null) {
                    return descendantOfChild;
                }
            }

            return null;
        }
    }

    /**
     * Walks down from this node along the revision's folder path, taken relative to this node's
     * path. It reuses existing children by name, creates BpnFolderNodes where none exist, and
     * returns the deepest folder. For this.path "root/A" and folder "root/A/B/C", the rest "/B/C/"
     * splits into "", "B" and "C"; the empty part is skipped, and B and C get the paths "root/A/B"
     * and "root/A/B/C".
     */
    public BpnTreeNode ensureContainingFolderExists(BpnRevisionNode revisionNode) throws IllegalArgumentException {
        BpnTreeNode containingNode = this;
        String containingFolder = revisionNode.getContainingFolder() + "/";
        if (!containingFolder.startsWith(this.path))
            throw new IllegalArgumentException("The node is not within this folder's subtree.");

        String[] pathComponents = containingFolder.substring(this.path.length()).split("/");
        for (String folderInPath : pathComponents) {
            if (folderInPath.isEmpty()) continue;
            BpnTreeNode child = containingNode.childNamed(folderInPath);
            if (child != null) {
                containingNode = child;
            } else {
                BpnTreeNode subfolderNode = new BpnFolderNode();
                subfolderNode.name = folderInPath;
                // A slash is added only when the parent path lacks one, which avoids a doubled
                // slash.
                subfolderNode.path = (containingNode.path.endsWith("/") ? containingNode.path : containingNode.path + "/") + folderInPath;
                containingNode.addChild(subfolderNode);

                containingNode = subfolderNode;
            }
        }

        return containingNode;
    }

    public boolean addChild(BpnTreeNode child) {
        return children.add(child);
    }

    /**
     * Returns the first child in insertion order with that name; children without a name never
     * match.
     */
    @Nullable
    public BpnTreeNode childNamed(@NotNull String name) {
        for (BpnTreeNode child : children) {
            if (child.name != null && child.name.equals(name))
                return child;
        }
        return null;
    }

    public List<BpnTreeNode> getChildren() {
        return children;
    }

    @NotNull
    public List<BpnRevisionNode> getRevisionNodes() {
        // A revision node ends the walk and yields an immutable one-element list; any other node
        // collects depth-first in child order.
        if (BpnRevisionNode.class.isInstance(this)) return Collections.singletonList((BpnRevisionNode) this);
        else {
            List<BpnRevisionNode> output = new ArrayList<>();
            for (BpnTreeNode child : getChildren()) {
                output.addAll(child.getRevisionNodes());
            }

            return output;
        }
    }

    /**
     * Removes every child subtree that has no revision node, and reports whether this node's own
     * subtree has none; an empty folder returns true. A node's own call removes only its children,
     * never the node itself.
     */
    public boolean pruneFolders() {
        if (BpnRevisionNode.class.isInstance(this)) return false;
        else {
            boolean pruneable = true;
            for (int i = 0; i < this.getChildren().size(); ) {
                BpnTreeNode childNode = this.getChildren().get(i);
                // The child is pruned first, so its subtree is trimmed even when the child itself
                // stays.
                boolean childPruneable = childNode.pruneFolders();
                pruneable = pruneable && childPruneable;
                // The index moves on only when the child stays, because a removal shifts the next
                // child into position i.
                if (!childPruneable) i++;
                else {
                    this.removeChild(childNode);
                }
            }

            return pruneable;
        }
    }

    /**
     * Matching direct children come first, then the matches from each child's subtree in child
     * order.
     */
    @NotNull
    List<BpnTreeNode> descendantsNamed(@NotNull String name) {
        List<BpnTreeNode> output = children.stream().filter(
                child -> child.name != null && child.name.equals(name)
        ).collect(Collectors.toList());
        for (BpnTreeNode child : children) {
            output.addAll(child.descendantsNamed(name));
        }

        return output;
    }

    /**
     * Collects folders that have no folder children; revisions and other non-folder children do
     * not stop a folder from being a leaf. A node that is not a folder is never added itself, only
     * the leaf folders below it.
     */
    @NotNull
    List<BpnTreeNode> leafFolders() {
        boolean isLeaf = BpnFolderNode.class.isInstance(this);

        final List<BpnTreeNode> output = new ArrayList<>();
        for (BpnTreeNode child : getChildren()) {
            if (BpnFolderNode.class.isInstance(child)) {
                isLeaf = false;
                output.addAll(child.leafFolders());
            }
        }
        if (isLeaf) output.add(this);

        return output;
    }

    boolean removeChild(BpnTreeNode child) {
        return children.remove(child);
    }
}
