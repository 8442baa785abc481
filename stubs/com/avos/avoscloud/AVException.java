// Stands in for the LeanCloud SDK: the error its calls report.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(String message) {
        super(message);
    }
}
