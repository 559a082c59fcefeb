/*
 * Supplies the text of one BPN revision to BpnRevisionNode.getContent.
 */
package com.alnedor.bpmn_exporter;

import java.io.IOException;

public interface BpnContentSource {

    String getBpnContent(BpnRevisionNode revisionNode) throws IOException, IllegalArgumentException;

}
