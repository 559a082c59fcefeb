/*
 * Declares a BpnStore subtype that hands its domain and path to the base class. Its constructor
 * and both overridden operations throw NotImplementedException, so any use ends in that exception.
 */
package com.alnedor.bpmn_exporter.BpnStores;

import com.alnedor.bpmn_exporter.BpnTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class GitBpnStore extends BpnStore {
    private final static Logger log = LoggerFactory.getLogger(GitBpnStore.class);

    GitBpnStore(String domain, String path) {
        super(domain, path);
        throw new NotImplementedException();
    }

    @Override
    public @org.jetbrains.annotations.NotNull BpnTreeNode importBpns(@org.jetbrains.annotations.NotNull BpnTreeNode rootNode, @org.jetbrains.annotations.Nullable BpnTreeNode rootInDestination, Object... params) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected @org.jetbrains.annotations.NotNull BpnTreeNode exportBpns(@org.jetbrains.annotations.NotNull String path, boolean approvedOnly, Object... params) throws Exception {
        throw new NotImplementedException();
    }
}
