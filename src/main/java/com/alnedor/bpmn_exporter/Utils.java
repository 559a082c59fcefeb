package com.alnedor.bpmn_exporter;

import java.io.BufferedReader;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class Utils {

    /**
     * Returns all the text the reader has left, line endings included.
     */
    @NotNull
    public static String readToEnd(@NotNull BufferedReader reader) throws IOException {
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[4096];
        for (int len; (len = reader.read(buffer)) != -1; ) {
            content.append(buffer, 0, len);
        }
        return content.toString();
    }
}
