// Stands in for the real course backend, which can't be had here: a small in-memory server with its
// rules (Origin and CSRF checks, sessions, the instructor studio, uploads and transcoding, Q&A,
// payouts, analytics, catalog). Tests start it on 127.0.0.1 with a free port.
package com.talvalix.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import kotlin.concurrent.thread

class StubBackend : AutoCloseable {
    class Http(val code: Int, message: String) : Exception(message)
    class Account(val id: String, val name: String, val email: String, val password: String, val role: String)
    class Topic(val id: String, val title: String, val minutes: Int)
    class Module(val id: String, val title: String, val topics: MutableList<Topic>)
    class Course(
        val id: String, val slug: String, val title: String, val category: String, val rating: Double,
        val ownerId: String, val priceCents: Long, val published: Boolean, val modules: MutableList<Module>,
    )
    class Media(val id: String, val courseId: String, val topicId: String, val title: String, var status: String, var preview: Boolean)
    class Question(val id: String, val mediaId: String, val studentId: String, val body: String, var answer: String?)
    class Payout(val ownerId: String, val amountCents: Long, val status: String, val date: String)

    private val gson = Gson()
    private var nextId = 100
    private fun id(prefix: String) = prefix + nextId++

    val accounts = mutableListOf(
        Account("u1", "Ana Ruiz", "ana@studio.test", "teach-ana-1", "instructor"),
        Account("u2", "Ben Cole", "ben@studio.test", "teach-ben-1", "instructor"),
        Account("u3", "Lee Park", "lee@studio.test", "learn-lee-1", "learner"),
        Account("u4", "Mia Chen", "mia@studio.test", "learn-mia-1", "learner"),
        Account("u5", "Sam Roy", "sam@studio.test", "learn-sam-1", "learner"),
    )
    val courses = mutableListOf(
        Course("c1", "kotlin-basics", "Kotlin Basics", "Programming", 4.6, "u1", 2000, true, mutableListOf(
            Module("m1", "Getting started", mutableListOf(Topic("t1", "Install the tools", 8), Topic("t2", "Your first program", 12))),
        )),
        Course("c2", "compose-in-depth", "Compose in Depth", "Programming", 4.9, "u1", 3500, true, mutableListOf(
            Module("m2", "Layouts", mutableListOf(Topic("t3", "Rows and columns", 15))),
        )),
        Course("c3", "watercolor-skies", "Watercolor Skies", "Art", 4.2, "u2", 1500, true, mutableListOf()),
        Course("c4", "testing-draft", "Testing (draft)", "Programming", 0.0, "u1", 2500, false, mutableListOf()),
    )
    val media = mutableListOf(
        Media("v1", "c1", "t1", "Welcome", "ready", true),
        Media("v2", "c1", "t2", "Hello, world", "ready", false),
        Media("v3", "c2", "t3", "Row basics", "ready", false),
    )
    val enrollments = mutableListOf("c1" to "u3", "c1" to "u4", "c1" to "u5", "c2" to "u3", "c3" to "u4")
    val questions = mutableListOf(
        Question("q1", "v1", "u3", "Which JDK version should I install?", null),
        Question("q2", "v2", "u4", "Why does println end the line?", "It adds a line break after the text."),
        Question("q3", "v3", "u3", "Can a Row scroll sideways?", null),
    )
    val payouts = mutableListOf(Payout("u1", 5000, "paid", "2026-11-30"))
    val announcements = mutableListOf<Triple<String, String, String>>()
    val applications = mutableListOf<JsonObject>()
    private val sessions = mutableMapOf<String, Pair<Account, String>>()  // session id -> account, CSRF token

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val (code, out) = try {
                synchronized(this) { 200 to route(ex) }
            } catch (e: Http) {
                e.code to mapOf("message" to e.message)
            }
            val bytes = gson.toJson(out).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange): Any {
        if (ex.requestHeaders.getFirst("Origin") != ORIGIN) throw Http(403, "Origin not allowed")
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .associate { it.trim().substringBefore("=") to it.trim().substringAfter("=") }
        val session = cookies[SESSION_COOKIE]?.let { sid -> sessions[sid]?.let { sid to it } }
        val method = ex.requestMethod
        if (method != "GET" && session != null && ex.requestHeaders.getFirst("X-CSRF-Token") != session.second.second)
            throw Http(403, "CSRF token missing or invalid")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes = ex.requestBody.readBytes()
        val json by lazy { JsonParser.parseString(String(bytes).ifBlank { "{}" }).asJsonObject }
        fun str(key: String) = json[key]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        fun me(): Account {
            val who = session?.second?.first ?: throw Http(401, "Sign in first")
            return if (who.role == "instructor") who else throw Http(403, "Only instructors can do this")
        }
        fun course(id: String) = courses.find { it.id == id && it.ownerId == me().id } ?: throw Http(404, "Course $id not found")
        fun owns(mediaId: String) = media.any { m -> m.id == mediaId && courses.any { it.id == m.courseId && it.ownerId == me().id } }
        fun ownMedia(id: String) = media.find { it.id == id && owns(id) } ?: throw Http(404, "Lesson $id not found")
        val p = ex.requestURI.path.trim('/').split("/")
        return when ("$method ${p[0]}/${p.getOrElse(1) { "" }}") {
            "POST auth/login" -> {
                val email = str("email")
                if (email.isEmpty() || str("password").isEmpty()) throw Http(400, "Email and password are required")
                val acc = accounts.find { it.email.equals(email, true) && it.password == json["password"].asString }
                    ?: throw Http(401, "Wrong email or password")
                val sid = UUID.randomUUID().toString()
                val csrf = UUID.randomUUID().toString()
                sessions[sid] = acc to csrf
                ex.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$sid; Path=/; HttpOnly")
                ex.responseHeaders.add("Set-Cookie", "$CSRF_COOKIE=$csrf; Path=/")
                user(acc)
            }
            "POST auth/logout" -> { session?.let { sessions.remove(it.first) }; emptyMap<String, Any>() }
            "POST applications/" -> {
                for (f in listOf("name", "email", "password", "headline", "expertise", "bio", "pitchTitle", "pitchSummary"))
                    if (str(f).isEmpty()) throw Http(400, "The field $f is required")
                val email = str("email")
                if (accounts.any { it.email.equals(email, true) } || applications.any { it["email"].asString.equals(email, true) })
                    throw Http(409, "That email is already registered")
                applications += json
                emptyMap<String, Any>()
            }
            "GET catalog/courses" -> if (p.size > 2) detail(p[2]) else {
                val q = query["q"]
                val found = courses.filter { c ->
                    c.published && (q == null || c.title.contains(q, true)) && query["category"].let { it == null || it.equals(c.category, true) }
                }
                when (query["sort"]) {
                    null, "title" -> found.sortedBy { it.title }
                    "rating" -> found.sortedByDescending { it.rating }
                    "newest" -> found.reversed()
                    else -> throw Http(400, "Unknown sort; use title, rating or newest")
                }.map(::summary)
            }
            "GET catalog/categories" -> courses.filter { it.published }.map { it.category }.distinct().sorted()
            "GET catalog/recommendations" -> courses.filter { it.published }.sortedByDescending { it.rating }.take(3).map(::summary)
            "GET catalog/media" -> {
                val m = media.find { it.id == p[2] } ?: throw Http(404, "Lesson ${p[2]} not found")
                if (!m.preview) throw Http(403, "This lesson is not a free preview")
                mapOf("mediaId" to m.id, "url" to "http://${ex.requestHeaders.getFirst("Host")}/stream/${m.id}/index.m3u8")
            }
            "GET trainer/courses" -> if (p.size > 2) studio(course(p[2])) else courses.filter { it.ownerId == me().id }.map(::summary)
            "POST trainer/courses" -> {
                val c = course(p[2])
                when (p[3]) {
                    "announcements" -> {
                        if (str("title").isEmpty() || str("body").isEmpty()) throw Http(400, "Title and message are required")
                        announcements += Triple(c.id, str("title"), str("body"))
                        val notified = if (json["notify"]?.asBoolean == true) enrollments.count { it.first == c.id } else 0
                        mapOf("id" to id("a"), "notified" to notified)
                    }
                    "modules" -> {
                        val topics = json.getAsJsonArray("topics")?.map { it.asJsonObject }.orEmpty()
                        if (str("title").isEmpty() || topics.isEmpty()) throw Http(400, "A module needs a title and a first topic")
                        val m = Module(id("m"), str("title"), topics.map { Topic(id("t"), it["title"].asString, it["minutes"].asInt) }.toMutableList())
                        c.modules.add((json["seq"].asInt - 1).coerceIn(0, c.modules.size), m)
                        module(m)
                    }
                    else -> {
                        val topic = c.modules.flatMap { it.topics }.find { it.id == str("topicId") } ?: throw Http(400, "Unknown topic")
                        if (str("title").isEmpty()) throw Http(400, "A lesson needs a title")
                        if ((json["size"]?.asLong ?: 0) <= 0) throw Http(400, "The file is empty")
                        Media(id("v"), c.id, topic.id, str("title"), "uploading", false).also { media += it }.let(::mediaView)
                    }
                }
            }
            "PUT trainer/media" -> {
                val m = ownMedia(p[2])
                if (p[3] == "preview") m.preview = json["isPreview"].asBoolean
                else {
                    if (bytes.isEmpty()) throw Http(400, "The file is empty")
                    m.status = "processing"
                    // Transcoding runs apart from the request; a file that is no MP4 container fails.
                    val ok = bytes.size >= 8 && String(bytes, 4, 4) == "ftyp"
                    thread { Thread.sleep(200); synchronized(this) { m.status = if (ok) "ready" else "failed" } }
                }
                mediaView(m)
            }
            "GET trainer/media" -> ownMedia(p[2]).also {
                if (it.status == "failed") throw Http(500, "Transcoding failed: the file is not a supported video")
            }.let(::mediaView)
            "GET trainer/qa" -> questions.filter { owns(it.mediaId) }.map(::questionView)
            "POST trainer/qa" -> {
                val q = questions.find { it.id == p[2] && owns(it.mediaId) } ?: throw Http(404, "Question ${p[2]} not found")
                if (str("answer").isEmpty()) throw Http(400, "An answer can't be blank")
                q.answer = str("answer")
                questionView(q)
            }
            "GET trainer/payouts" -> mapOf(
                "availableCents" to available(me()),
                "requests" to payouts.filter { it.ownerId == me().id }.map(::payoutView),
            )
            "POST trainer/payouts" -> {
                val amount = json["amountCents"]?.asLong ?: 0
                if (amount <= 0) throw Http(400, "The amount must be more than zero")
                if (amount > available(me())) throw Http(400, "The amount is more than your available balance")
                Payout(me().id, amount, "pending", LocalDate.now().toString()).also { payouts += it }.let(::payoutView)
            }
            "GET trainer/analytics" -> {
                val stats = courses.filter { it.ownerId == me().id }.map { c ->
                    mapOf("title" to c.title, "enrollments" to enrollments.count { it.first == c.id }, "revenueCents" to revenue(c))
                }
                mapOf("enrollments" to stats.sumOf { it["enrollments"] as Int }, "revenueCents" to stats.sumOf { it["revenueCents"] as Long }, "courses" to stats)
            }
            else -> throw Http(404, "No route for $method ${ex.requestURI.path}")
        }
    }

    private fun available(owner: Account): Long =
        courses.filter { it.ownerId == owner.id }.sumOf(::revenue) -
            payouts.filter { it.ownerId == owner.id }.sumOf { it.amountCents }

    private fun revenue(c: Course) = enrollments.count { it.first == c.id } * c.priceCents
    private fun payoutView(p: Payout) = mapOf("amountCents" to p.amountCents, "status" to p.status, "date" to p.date)
    private fun user(a: Account) = mapOf("id" to a.id, "name" to a.name, "email" to a.email, "role" to a.role)
    private fun summary(c: Course) = mapOf("id" to c.id, "slug" to c.slug, "title" to c.title, "category" to c.category, "rating" to c.rating)
    private fun module(m: Module) = mapOf("id" to m.id, "title" to m.title, "topics" to m.topics.map { mapOf("id" to it.id, "title" to it.title) })
    private fun topicTitle(id: String) = courses.flatMap { it.modules }.flatMap { it.topics }.find { it.id == id }?.title
    private fun mediaView(m: Media) =
        mapOf("id" to m.id, "title" to m.title, "topicTitle" to topicTitle(m.topicId), "deliveryStatus" to m.status, "isPreview" to m.preview)
    private fun studio(c: Course) =
        mapOf("id" to c.id, "title" to c.title, "syllabus" to c.modules.map(::module), "media" to media.filter { it.courseId == c.id }.map(::mediaView))
    private fun questionView(q: Question) = mapOf(
        "id" to q.id, "body" to q.body, "studentName" to accounts.first { it.id == q.studentId }.name,
        "lessonTitle" to media.first { it.id == q.mediaId }.title, "answer" to q.answer, "isAnswered" to (q.answer != null),
    )
    private fun detail(slug: String): Any {
        val c = courses.find { it.slug == slug && it.published } ?: throw Http(404, "No course with the slug $slug")
        return summary(c) + mapOf("description" to "${c.title}: ${c.modules.size} module(s) in ${c.category}.", "syllabus" to c.modules.map(::module))
    }

    companion object {
        const val ORIGIN = "https://courses.example"
        const val SESSION_COOKIE = "talvalix_session"
        const val CSRF_COOKIE = "__Host-talvalix_csrf"
    }
}
