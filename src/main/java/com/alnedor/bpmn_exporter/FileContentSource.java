/*
 * Shared, stateless reader that returns the text of a disk-file revision, decoded as UTF-8.
 * getBpnContent accepts only BpnDiskFileNode instances. It reads the file at the node's filePath
 * to the end through Utils.readToEnd, and the reader is closed before the method returns or
 * throws.
 */
package com.alnedor.bpmn_exporter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileContentSource implements BpnContentSource {
    private static final Logger log = LoggerFactory.getLogger(FileContentSource.class);
    private static final FileContentSource singletonInstance = new FileContentSource();

    private FileContentSource() {
    }

    @Contract(pure = true)
    public static @NotNull FileContentSource getInstance() {
        return singletonInstance;
    }

    @Override
    public String getBpnContent(BpnRevisionNode revisionNode) throws IOException, IllegalArgumentException {
        // Other revision types are rejected before any file is opened.
        if (!BpnDiskFileNode.class.isInstance(revisionNode)) {
            throw new IllegalArgumentException("The given BPN is not a disk file node!");
        }
        BpnDiskFileNode asDiskFile = (BpnDiskFileNode) revisionNode;

        try {
            try (BufferedReader fileReader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(asDiskFile.filePath), "UTF8"))
            ) {
                return Utils.readToEnd(fileReader);
            }
        } catch (IOException ex) {
            // A read failure is logged with its stack trace and rethrown unchanged, after the
            // reader has been closed.
            log.error("Couldn't read file", ex);
            throw ex;
        }
    }

}
