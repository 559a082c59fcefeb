/*
 * Zip-read revision node whose content is set directly into cachedContent.
 */
package com.alnedor.bpmn_exporter;

public class BpnZipEntryNode extends BpnRevisionNode {
    public void setContent(String content) {
        cachedContent = content;
    }
}
