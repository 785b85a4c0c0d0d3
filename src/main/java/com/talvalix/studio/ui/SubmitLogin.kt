package com.talvalix.studio.ui

import com.talvalix.core.di.Graph
import com.talvalix.core.net.ApiResult

/** Logs in through the session manager; on failure the error message is reported. */
suspend fun submitLogin(
    graph: Graph,
    email: String,
    password: String,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
) {
    // Email and password are passed exactly as entered, with no trimming.
    val res = graph.session.login(email, password)
    // Success triggers no callback here; only errors are reported.
    when (res) {
        is ApiResult.Ok -> Unit
        is ApiResult.Err -> setError(res.message)
    }
    setLoading(false)
}
