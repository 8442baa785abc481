// Stands in for the LeanCloud SDK: told on the main thread when a save finished (e null) or failed.
package com.avos.avoscloud;

public abstract class SaveCallback {

    public abstract void done(AVException e);
}
