// Stands in for the LeanCloud SDK: a file stored in a row; only its address is read.
package com.avos.avoscloud;

public class AVFile {

    private final String url;

    /**
     * Rows are given files by the backend's side (see AVBackend.insert).
     */
    public AVFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
