package com.talvalix.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvalix.core.di.Graph
import com.talvalix.core.model.PayoutState
import com.talvalix.core.model.TrainerAnalytics
import com.talvalix.core.net.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

internal fun money(cents: Long) = "$%.2f".format(cents / 100.0)

@Composable
internal fun PayoutSummary(st: PayoutState) {
    SectionCard("Available for payout") { Text(money(st.availableCents), style = MaterialTheme.typography.headlineSmall) }
}

@Composable
internal fun PayoutActions(
    scope: CoroutineScope, graph: Graph, amount: String, onAmount: (String) -> Unit,
    banner: String?, onBanner: (String?) -> Unit, onReload: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        banner?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        OutlinedTextField(amount, onAmount, label = { Text("Amount (USD)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Button(onClick = {
            // Text that is not a number is sent as 0, which the backend refuses with its message.
            val cents = ((amount.toDoubleOrNull() ?: 0.0) * 100).roundToLong()
            scope.launch {
                onBanner(when (val r = graph.trainer.requestPayout(cents)) {
                    is ApiResult.Ok -> "Payout of ${money(r.data.amountCents)} requested."
                    is ApiResult.Err -> r.message
                })
                onReload()
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Request payout") }
    }
}

@Composable
internal fun RequestRow(st: PayoutState, i: Int) {
    val r = st.requests[i]
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(r.date)
        Text(r.status)
        Text(money(r.amountCents))
    }
}

@Composable
internal fun AnalyticsOverview(a: TrainerAnalytics) {
    Text("${a.enrollments} enrollments · ${money(a.revenueCents)} revenue")
}

@Composable
internal fun AnalyticsChart(a: TrainerAnalytics) {
    val max = a.courses.maxOfOrNull { it.revenueCents }?.coerceAtLeast(1) ?: 1
    Column { a.courses.forEach { BarRow(it.title, it.revenueCents.toFloat() / max, money(it.revenueCents)) } }
}

@Composable
internal fun AnalyticsNotes(a: TrainerAnalytics) {
    val top = a.courses.maxByOrNull { it.revenueCents }
    Text(
        if (top == null || a.revenueCents == 0L) "No sales yet."
        else "${top.title} brings ${top.revenueCents * 100 / a.revenueCents}% of your revenue from ${top.enrollments} enrollments.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
