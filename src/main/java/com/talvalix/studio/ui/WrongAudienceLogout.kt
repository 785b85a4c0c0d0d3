/*
 * Suspends while logging out the session held by the dependency graph.
 */
package com.talvalix.studio.ui

import com.talvalix.core.di.Graph

class WrongAudienceLogout(private val graph: Graph) {
    suspend operator fun invoke() { graph.session.logout() }
}
