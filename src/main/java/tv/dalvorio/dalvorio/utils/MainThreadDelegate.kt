/*
 * Runs a block at once on the main thread, otherwise posts it through handler.
 */
package tv.dalvorio.dalvorio.utils

class MainThreadDelegate {
    fun runOnMainThread(runnable: () -> Unit) {
        if (onMainThread()) {
            runnable()
        } else {
            handler.post(Runnable { runnable() })
        }
    }
}
