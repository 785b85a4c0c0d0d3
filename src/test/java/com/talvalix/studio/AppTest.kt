/*
 * Shared base for the UI tests: JUnit rules start a StubBackend and then launch MainActivity
 * against it. Helpers wait for text, type into labelled fields, click and sign in. Because the
 * rules are ordered, the backend and its URL property exist before the activity starts, and they
 * outlive it.
 */
package com.talvalix.studio

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talvalix.stubs.StubBackend
import org.junit.Rule
import org.junit.rules.ExternalResource

/** Starts a fresh stub backend on a free port and points the app at it, then launches MainActivity. */
class Backend : ExternalResource() {
    /**
     * Only assigned in before(), so reading it outside a running test throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stub: StubBackend
    override fun before() {
        stub = StubBackend()
        System.setProperty("talvalix.base_url", stub.url)
    }
    override fun after() = stub.close()
}

abstract class AppTest {
    /**
     * Order 0 makes this rule wrap the activity rule: the server is up before MainActivity
     * launches and is closed only after it finishes.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Re-read on every access through the launched activity, so it is only usable after the
     * activity rule has started it.
     */
    val graph get() = (rule.activity.application as StudioApp).graph

    /**
     * Doubles as an assertion: it throws a timeout exception if no node matches within 5000 ms.
     * Setting substring to true accepts partial text.
     */
    fun see(text: String, substring: Boolean = false, matcher: SemanticsMatcher = hasText(text, substring)) =
        rule.waitUntil(5000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Requiring a click action skips plain labels with the same text. Waiting first covers buttons
     * that appear only after a backend reply, and onNode fails if several nodes match.
     */
    fun click(text: String) = (hasText(text) and hasClickAction()).let {
        see(text, matcher = it)
        rule.onNode(it).performClick()
    }
    fun signIn(email: String = "ana@studio.test", password: String = "teach-ana-1") {
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }
}
