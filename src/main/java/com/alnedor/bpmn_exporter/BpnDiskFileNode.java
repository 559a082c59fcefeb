/*
 * Revision node backed by a file on disk. Its getContent ignores the parameters it receives and
 * always passes the shared FileContentSource to the base class's cached content lookup.
 */
package com.alnedor.bpmn_exporter;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpnDiskFileNode extends BpnRevisionNode {

    @SuppressWarnings("UnusedDeclaration")
    private static final Logger log = LoggerFactory.getLogger(BpnDiskFileNode.class);
    public final String filePath;


    public BpnDiskFileNode(@NotNull String filePath) {
        this.filePath = filePath;
    }


    @Override
    @NotNull
    public String getContent(Object... params) throws IOException, IllegalArgumentException {
        return super.getContent(FileContentSource.getInstance());
    }

}
