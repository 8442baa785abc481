/*
 * Holds one RenderScript context for the whole process, with a reference count. Each getInstance
 * call increments the count and each release decrements it. When the count reaches zero the
 * context is finished and destroyed, and the next get creates a new one lazily. All state is
 * guarded by the class lock.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.support.v8.renderscript.RenderScript;

import tv.dalvorio.dalvorio.application.BaseApplication;

public class RenderScriptProvider implements BaseProvider<RenderScript>{

    private RenderScript rs = null;
    public final Context c;
    private RenderScriptProvider(Context c){
        this.c = c;
    }
    private static RenderScriptProvider sInstance;
    /**
     * Every call adds a reference, even though the same instance is returned each time, so each
     * call must be matched by one release.
     */
    public static RenderScriptProvider getInstance(){
        synchronized (RenderScriptProvider.class){
            if(sInstance == null)
                sInstance = new RenderScriptProvider(BaseApplication.getInstance());
            sInstance.incrementRefCount();
            return sInstance;
        }
    }
    private int refCount = 0;

    private void incrementRefCount() {
        refCount ++;
    }

    @Override
    public void release() {
        synchronized (RenderScriptProvider.class){
            // Only the last release frees the context. The singleton itself is kept, so later
            // getInstance calls reuse it and get builds a fresh context.
            if(--refCount == 0) {
                if(rs != null){
                    rs.finish();
                    rs.destroy();
                    rs = null;
                }
            }
        }
    }
    /**
     * True both before the first get and after the last release.
     */
    public boolean released(){
        synchronized (RenderScriptProvider.class){
            return rs == null;
        }
    }

    @Override
    public RenderScript get() {
        synchronized (RenderScriptProvider.class){
            if(rs == null){
                rs = RenderScript.create(c);
            }
            return rs;
        }
    }
}
