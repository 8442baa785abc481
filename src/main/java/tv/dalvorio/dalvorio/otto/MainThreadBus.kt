/*
 * Otto bus whose register, unregister and post calls each go through runOnMainThread before
 * reaching the base Bus.
 */
package tv.dalvorio.dalvorio.otto

import com.squareup.otto.Bus
import tv.dalvorio.dalvorio.utils.runOnMainThread

class MainThreadBus: Bus() {
    override fun register(obj: Any) {
        runOnMainThread { super.register(obj) }
    }

    override fun unregister(obj: Any) {
        runOnMainThread { super.unregister(obj) }
    }

    override fun post(event: Any) {
        runOnMainThread { super.post(event) }
    }
}
