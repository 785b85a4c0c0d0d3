package com.talvalix.studio.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.talvalix.core.di.LocalGraph
import com.talvalix.core.model.CourseSummary
import com.talvalix.core.model.User
import com.talvalix.core.net.ApiResult
import com.talvalix.core.ui.EmptyState
import com.talvalix.core.ui.Spacing
import com.talvalix.core.ui.StateContent
import com.talvalix.core.ui.TsTopBar
import com.talvalix.core.ui.UiState
import com.talvalix.studio.R
import kotlinx.coroutines.launch

@Composable
private fun Form(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }

@Composable
private fun Field(value: String, label: String, secret: Boolean = false, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth(),
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)

@Composable
internal fun SignInScreen(onApply: () -> Unit) {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Form {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text("Instructor sign in")
        Field(email, "Email") { email = it }
        Field(password, "Password", secret = true) { password = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            loading = true
            error = null
            scope.launch { submitLogin(graph, email, password, { loading = it }, { error = it }) }
        }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
        TextButton(onClick = onApply) { Text("Apply to teach") }
    }
}

private val applyFields = listOf("Name", "Email", "Password", "Headline", "Expertise", "Years teaching", "Bio", "Course pitch title", "Course pitch summary")

@Composable
internal fun ApplyScreen(onBack: () -> Unit) {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    val f = remember { mutableStateListOf(*Array(applyFields.size) { "" }) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    Scaffold(topBar = { TsTopBar("Apply to teach", onBack) }) { pad ->
        Column(Modifier.padding(pad)) {
            Form {
                applyFields.forEachIndexed { i, label -> Field(f[i], label, secret = i == 2) { f[i] = it } }
                done?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = {
                    loading = true
                    error = null
                    scope.launch {
                        submitTeacherApplication(graph, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], { done = it }, { loading = it }, { error = it })
                    }
                }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Submit application") }
            }
        }
    }
}

@Composable
internal fun WrongAudienceScreen(user: User) {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    Form {
        Text("${user.name}, this app is for instructors. Sign in with an instructor account.")
        Button(onClick = { scope.launch { WrongAudienceLogout(graph)() } }) { Text("Sign out") }
    }
}

@Composable
internal fun StudioHome(user: User) {
    val nav = rememberNavController()
    val current by nav.currentBackStackEntryAsState()
    val settings = remember(nav) { StudioHomeSettingsEntry(nav) }
    Scaffold(bottomBar = {
        NavigationBar {
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = current?.destination?.route == t.route,
                    onClick = { nav.navigate(t.route) { popUpTo(Tab.Dashboard.route); launchSingleTop = true } },
                    icon = { Icon(t.icon, null) },
                    label = { Text(t.label) },
                )
            }
        }
    }) { pad ->
        NavHost(nav, Tab.Dashboard.route, Modifier.padding(pad)) {
            composable(Tab.Dashboard.route) {
                Form {
                    Text("Welcome back, ${user.name}", style = MaterialTheme.typography.headlineSmall)
                    OutlinedButton(onClick = { nav.navigate("settings") }) { Text("Settings") }
                }
            }
            composable(Tab.Courses.route) { CoursesTab { c -> nav.navigate("course/${c.id}/${Uri.encode(c.title)}") } }
            composable(Tab.Qa.route) { QaScreen() }
            composable(Tab.Earnings.route) { EarningsScreen() }
            composable(Tab.Account.route) { AccountTab(user) { nav.navigate("settings") } }
            composable("settings") { settings(this, it) }
            composable("course/{id}/{title}") { e ->
                CourseStudioScreen(e.arguments?.getString("id")!!, e.arguments?.getString("title")!!) { nav.popBackStack() }
            }
        }
    }
}

@Composable
private fun CoursesTab(onOpen: (CourseSummary) -> Unit) {
    val graph = LocalGraph.current
    var state by remember { mutableStateOf<UiState<List<CourseSummary>>>(UiState.Loading) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) {
        state = UiState.Loading
        state = when (val r = graph.trainer.courses()) {
            is ApiResult.Ok -> UiState.Data(r.data)
            is ApiResult.Err -> UiState.Error(r.message)
        }
    }
    StateContent(state, onRetry = { reload++ }) { courses ->
        if (courses.isEmpty()) EmptyState("No courses yet.")
        else LazyColumn(contentPadding = PaddingValues(Spacing.s4), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(courses, key = { it.id }) { c ->
                Card(onClick = { onOpen(c) }, modifier = Modifier.fillMaxWidth()) { Text(c.title, Modifier.padding(Spacing.s4)) }
            }
        }
    }
}

@Composable
private fun AccountTab(user: User, onSettings: () -> Unit) {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    Form {
        Text(user.name, style = MaterialTheme.typography.titleMedium)
        Text(user.email)
        OutlinedButton(onClick = onSettings) { Text("Settings") }
        Button(onClick = { scope.launch { graph.session.logout() } }) { Text("Sign out") }
    }
}
