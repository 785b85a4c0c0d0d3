/*
 * Drives the sign-in, teacher application, learner rejection, sign-out and settings flows through
 * Compose UI actions on a Robolectric-launched MainActivity. It checks both the text on screen and
 * what the stub backend recorded. Every test starts signed out against a freshly seeded
 * StubBackend, provided by the rules in AppTest.
 */
package com.talvalix.studio

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talvalix.core.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    @Test
    fun signInShowsTheBackendsErrors() {
        // With both fields still empty, the expected text is the stub's 400 message for a blank
        // email or password.
        click("Sign in")
        see("Email and password are required")
        // The default email is the seeded instructor's, so only the password mismatch makes the
        // stub answer 401.
        signIn(password = "wrong")
        see("Wrong email or password")
    }

    @Test
    fun applyToTeach() {
        click("Apply to teach")
        listOf("Name", "Email", "Password", "Headline", "Expertise", "Years teaching", "Bio", "Course pitch title", "Course pitch summary")
            .forEach { type(it, if (it == "Email") "ana@studio.test" else "Some $it") }
        click("Submit application")
        see("That email is already registered")
        // Replacement rather than performTextInput, which would append to the address already
        // typed.
        rule.onNodeWithText("Email").performTextReplacement("new@studio.test")
        click("Submit application")
        see("Application submitted", substring = true)
        // single() also proves that the rejected first submit left nothing in the stub's
        // applications.
        assertEquals("new@studio.test", backend.stub.applications.single()["email"].asString)
    }

    @Test
    fun learnerIsToldAndSignedOut() {
        // This account is seeded with the learner role.
        signIn("lee@studio.test", "learn-lee-1")
        see("this app is for instructors", substring = true)
        click("Sign out")
        see("Instructor sign in")
    }

    @Test
    fun signOutEndsTheSession() {
        signIn()
        click("Account")
        click("Sign out")
        see("Instructor sign in")
        // The stub answers 401 when a request carries no session it still knows, so this checks
        // the session is gone after sign-out. A successful call fails the cast instead.
        assertEquals(401, (runBlocking { graph.trainer.qa() } as ApiResult.Err).code)
    }

    @Test
    fun settingsOpenAndBackReturns() {
        signIn()
        click("Settings")
        see("Core module: talvalix-core")
        rule.onNodeWithContentDescription("Back").performClick()
        see("Welcome back, Ana Ruiz")
    }
}
