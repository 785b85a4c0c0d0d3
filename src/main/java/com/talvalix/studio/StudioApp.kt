/*
 * Creates the shared Graph at application start and exposes it read-only.
 */
package com.talvalix.studio

import android.app.Application
import android.content.pm.ApplicationInfo
import com.talvalix.core.di.Graph

class StudioApp : Application() {
    lateinit var graph: Graph
        private set

    override fun onCreate() {
        super.onCreate()
        // Passes true only when the debuggable flag bit is set.
        graph = Graph(this, 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    }
}
