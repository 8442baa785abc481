// Stands in for the LeanCloud SDK: told on the main thread what a cloud function returned.
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {

    public abstract void done(T object, AVException e);
}
