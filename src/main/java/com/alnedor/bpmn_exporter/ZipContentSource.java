/*
 * Supplies the text of one zip entry, read from a ZipInputStream that must already be positioned
 * at that entry. forEntry creates one source per entry. getBpnContent returns the entry's UTF-8
 * text only for the zip node whose path matches the entry name.
 */
package com.alnedor.bpmn_exporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

public class ZipContentSource implements BpnContentSource {
    private final ZipEntry entry;
    private final ZipInputStream zis;

    private ZipContentSource(ZipEntry entry, ZipInputStream zis) {
        this.entry = entry;
        this.zis = zis;
    }

    public static @NotNull ZipContentSource forEntry(ZipEntry entry, ZipInputStream zis) {
        return new ZipContentSource(entry, zis);
    }

    @Override
    public String getBpnContent(BpnRevisionNode revisionNode) throws IOException, IllegalArgumentException {
        if (!BpnZipEntryNode.class.isInstance(revisionNode))
            throw new IllegalArgumentException("The given node is not a Zip node");

        // A node matches when its path without the leading "root/" plus ".bpmn" equals the entry
        // name, ignoring case. For example, "root/A/b" matches "A/b.bpmn". Any other node gets
        // null.
        if ((revisionNode.path.substring("root/".length()) + ".bpmn").equalsIgnoreCase(entry.getName())) {
            return getContent();
        }
        return null;
    }

    /**
     * Reads the stream in 1024-byte chunks until read reports no more data, which for a
     * ZipInputStream is the end of the current entry. The bytes are consumed, so a second call
     * returns only what is left.
     */
    private String getContent() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        for (int len; 0 < (len = zis.read(buffer, 0, buffer.length)); ) {
            byteStream.write(buffer, 0, len);
        }
        return byteStream.toString("UTF-8");
    }
}
