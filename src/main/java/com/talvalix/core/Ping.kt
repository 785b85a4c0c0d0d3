package com.talvalix.core

/** Name of the core module. */
object Ping {
    /**
     * Compile-time constant: other modules inline it, so changing it requires recompiling them.
     */
    const val NAME = "talvalix-core"
}
