/*
 * Covers answering student questions and requesting payouts through the UI. The expected amounts
 * follow from the stub's seeded courses, enrollments and the earlier 5000-cent payout.
 */
package com.talvalix.studio

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QaEarningsTest : AppTest() {
    private fun answer(text: String) {
        signIn()
        click("Q&A")
        see("Which JDK version should I install?")
        rule.onAllNodesWithText("Your answer")[0].performTextInput(text)
        rule.onAllNodesWithText("Send answer")[0].performClick()
    }

    @Test
    fun answerAnOpenQuestion() {
        answer("JDK 17 or newer.")
        see("Answered: JDK 17 or newer.")
        assertEquals("JDK 17 or newer.", backend.stub.questions[0].answer)
    }

    @Test
    fun oneLetterDraftSendsNothing() {
        // The stub trims the answer and would accept "a", so a null answer afterwards shows the
        // app sent nothing.
        answer(" a ")
        // Lets pending UI and network work settle before checking that nothing arrived.
        rule.waitForIdle()
        assertNull(backend.stub.questions[0].answer)
    }

    @Test
    fun requestAPayout() {
        signIn()
        click("Earnings")
        // Revenue of 3×2000 + 1×3500 = 9500 cents, minus the seeded 5000 payout, leaves 4500.
        see("$45.00")
        // c1's three enrollments plus c2's one; the draft has none.
        see("4 enrollments · $95.00 revenue")
        type("Amount (USD)", "20")
        click("Request payout")
        see("Payout of $20.00 requested.")
        // 4500 − 2000 = 2500 cents left after the pending payout counts against the balance.
        see("$25.00")
        see("pending")
    }

    @Test
    fun payoutAboveTheBalanceIsRefused() {
        signIn()
        click("Earnings")
        type("Amount (USD)", "45.01")
        click("Request payout")
        see("The amount is more than your available balance")
        // 4501 cents exceeds the 4500 available, so the list keeps only the seeded payout.
        assertEquals(1, backend.stub.payouts.size)
    }
}
