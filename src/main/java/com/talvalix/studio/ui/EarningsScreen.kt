/*
 * Shows an instructor's payout state and trainer analytics, both fetched through the trainer
 * service from LocalGraph and kept in remembered state with the amount text, banner message and a
 * reload counter. A LaunchedEffect keyed on that counter fetches both results. PayoutActions gets
 * callbacks that write the amount and banner back and bump the counter to trigger a refetch. The
 * payout and analytics sections each appear only once their own data has loaded. BarRow draws one
 * labelled horizontal bar between a fixed-width label and value.
 */
package com.talvalix.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvalix.core.di.LocalGraph
import com.talvalix.core.model.PayoutState
import com.talvalix.core.model.TrainerAnalytics
import com.talvalix.core.net.ApiResult

/** Instructor earnings and analytics. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EarningsScreen() {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful fetch, so the payout sections are hidden until then.
    var payouts by remember { mutableStateOf<PayoutState?>(null) }
    var analytics by remember { mutableStateOf<TrainerAnalytics?>(null) }
    var amount by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter, not its value: going from 0 to 1 relaunches the effect
    // below and refetches both results.
    var reloadKey by remember { mutableStateOf(0) }

    // Reloads payouts and analytics whenever reloadKey changes; failed calls leave the old values.
    LaunchedEffect(reloadKey) {
        (graph.trainer.payouts() as? ApiResult.Ok)?.let { payouts = it.data }
        (graph.trainer.analytics() as? ApiResult.Ok)?.let { analytics = it.data }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Earnings") }) }) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The action row sits inside this block, so payout actions only appear after payouts
            // have loaded.
            payouts?.let { st ->
                item { PayoutSummary(st) }
                item {
                    PayoutActions(
                        scope,
                        graph,
                        amount,
                        onAmount = { amount = it },
                        banner = banner,
                        onBanner = { banner = it },
                        onReload = { reloadKey++ },
                    )
                }
                // The header and rows are skipped for an empty history; rows are keyed by index,
                // so RequestRow receives the whole state plus a position.
                if (st.requests.isNotEmpty()) {
                    item { Text("Payout history", style = MaterialTheme.typography.titleSmall) }
                    items(st.requests.size) { i -> RequestRow(st, i) }
                }
            }

            // Independent of the payout block, so analytics can show on their own when the payouts
            // call returned no Ok result.
            analytics?.let { a ->
                item { Text("Analytics", style = MaterialTheme.typography.titleSmall) }
                item { AnalyticsOverview(a) }
                item { AnalyticsChart(a) }
                item { AnalyticsNotes(a) }
            }
        }
    }
}

@Composable
internal fun BarRow(label: String, fraction: Float, valueText: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label (64dp) and value (74dp) have fixed widths, so the weighted track takes
        // whatever width is left and bars in different rows line up.
        Text(label, modifier = Modifier.width(64.dp), style = MaterialTheme.typography.labelSmall)
        Box(
            modifier = Modifier
                .weight(1f)
                .height(14.dp)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The fraction is clamped to 0.02..1. A fraction of 0 or below still draws a 2%
            // sliver, anything above 1 fills the track, and 0.5 fills half of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0.02f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
        Text(valueText, modifier = Modifier.width(74.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Medium)
    }
}
