// Stand-in for the Fabric crash-report SDK: it starts no kit and sends nothing anywhere.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Returns nothing, while the real Fabric.with returns the Fabric instance.
     */
    fun with(context: Context, vararg kits: Any) {}
}
