package com.talvalix.core.di

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import com.talvalix.core.Config
import com.talvalix.core.data.CatalogRepository
import com.talvalix.core.data.NetworkMonitor
import com.talvalix.core.data.SessionManager
import com.talvalix.core.data.TrainerRepository
import com.talvalix.core.data.VideoRepository
import com.talvalix.core.net.TalvaLixApi
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Header that carries the CSRF cookie's token on unsafe requests. */
const val CSRF_HEADER = "X-CSRF-Token"

/** Builds the app's services once. A debug build may point at another backend with -Dtalvalix.base_url. */
class Graph(context: Context, debug: Boolean) {
    private val cookies = mutableMapOf<String, Cookie>()

    private val client = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) =
                synchronized(this@Graph) { cookies.forEach { this@Graph.cookies[it.name] = it } }

            override fun loadForRequest(url: HttpUrl) =
                synchronized(this@Graph) { cookies.values.filter { it.matches(url) } }
        })
        .addInterceptor { chain ->
            val req = chain.request()
            val b = req.newBuilder().header("Origin", Config.ORIGIN)
            if (req.method !in setOf("GET", "HEAD", "OPTIONS"))
                synchronized(this) { cookies[Config.CSRF_COOKIE] }?.let { b.header(CSRF_HEADER, it.value) }
            chain.proceed(b.build())
        }
        .build()

    // Read on first use, so a base URL set after the app starts still applies.
    private val api: TalvaLixApi by lazy {
        val base = System.getProperty("talvalix.base_url")?.takeIf { debug }?.toHttpUrl() ?: Config.BASE_HTTP_URL
        Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(TalvaLixApi::class.java)
    }

    val session by lazy { SessionManager(api) }
    val trainer by lazy { TrainerRepository(api) }
    val video by lazy { VideoRepository(api) }
    val catalog by lazy { CatalogRepository(api) }
    val network = NetworkMonitor(context)
}

val LocalGraph = staticCompositionLocalOf<Graph> { error("No Graph provided") }
