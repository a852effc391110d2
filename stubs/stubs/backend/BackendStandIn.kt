/*
 * A stand-in for the backend, which these machines can't have.
 *
 * A small server that keeps its data in memory, serves the REST API under /api/v1/ and the
 * WebSocket /api/v1/ws on one port, and computes every answer from what it stores. E-mail codes
 * are written to its log, where a mail server would send them. A purchase, billing or licence
 * check is never passed.
 *
 * Start it:   mvn -B -q compile exec:java -Dmain.class=stubs.backend.BackendStandInKt \
 *                 -Dexec.args="--port 8080 --staff alice:admin,bob:moderator"
 * In a test:  val server = BackendStandIn.start(); ...; server.stop()
 */
package stubs.backend

import io.javalin.Javalin
import io.javalin.http.Context

class BackendStandIn private constructor(
    private val app: Javalin,
    /** What the stand-in has logged, e-mail codes included. */
    val log: StandInLog,
    /** Its data, for a test to set up what no endpoint sets yet (lock it while you change it). */
    internal val store: Store,
    private val routes: Routes,
) {
    val port: Int get() = app.port()

    /** The address to give the program as `-Dpickle.server=`. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() {
        app.stop()
        routes.stop()
        synchronized(store) { store.streams.mapNotNull { it.ingest } }.forEach { it.stop() }
    }

    companion object {
        /**
         * Starts a stand-in on [port] (0 picks a free one). [staff] names accounts that get a staff
         * role when they register: lower-case username (without @) or e-mail to "moderator"/"admin".
         */
        fun start(
            port: Int = 0,
            staff: Map<String, String> = emptyMap(),
            accessTokenSeconds: Long = 900,
        ): BackendStandIn {
            val log = StandInLog()
            require(staff.values.all { it == "moderator" || it == "admin" }) { "staff roles are moderator or admin" }
            val store = Store(staff.mapKeys { Store.handleKey(it.key) })
            val hub = Hub(log)
            val routes = Routes(store, hub, log, accessTokenSeconds)
            val app = Javalin.create { config ->
                config.showJavalinBanner = false
                config.startupWatcherEnabled = false
            }
            for (route in routes.table) {
                app.addHttpHandler(route.method, "/api/v1/" + route.path) { ctx -> routes.dispatch(route, ctx) }
            }
            app.error(404) { ctx -> if (ctx.attribute<Boolean>(Routes.HANDLED) != true) routes.notFound(ctx) }
            app.ws("/api/v1/ws") { ws -> hub.configure(ws, routes::socketUser) }
            app.ws("/api/v1/streams/{streamId}/chat/ws") { ws -> hub.configureStreamChat(ws, routes::socketUser) }
            app.get("/hls/{streamId}/{file}") { ctx -> StreamIngest.serve(ctx, store) }
            app.get("/art/{folder}/{file}") { ctx ->
                if (ctx.pathParam("folder") in listOf("gifts", "stickers")) art(ctx, ctx.pathParam("folder") + "/" + ctx.pathParam("file")) else ctx.status(404)
            }
            app.get("/api/v1/packs/assets/{kind}/{file}") { ctx -> art(ctx, ctx.pathParam("kind") + "/" + ctx.pathParam("file").removeSuffix(".webp") + ".png") }
            app.get("/api/v1/avatar-frames/{frameId}/asset") { ctx -> art(ctx, "frames/" + ctx.pathParam("frameId") + ".png") }
            app.ws("/api/v1/worlds/ws/tunnel") { ws -> store.tunnels.configure(ws, store, hub, routes::socketUser) }
            app.start("127.0.0.1", port)
            log.add("listening on http://127.0.0.1:${app.port()}/ (staff: ${staff.ifEmpty { "none" }})")
            return BackendStandIn(app, log, store, routes)
        }
    }
}

/** `--port N` (default 8080), `--staff name:role,...`, `--access-seconds N`. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val staff = options["staff"].orEmpty().split(',').filter { ':' in it }.associate {
        it.substringBefore(':').trim() to it.substringAfter(':').trim()
    }
    val server = BackendStandIn.start(
        port = options["port"]?.toInt() ?: 8080,
        staff = staff,
        accessTokenSeconds = options["access-seconds"]?.toLong() ?: 900,
    )
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

/** A placeholder picture from the stand-in's `art/` folder (on the classpath), or 404 where it has none. */
private fun art(ctx: Context, path: String) {
    ctx.attribute(Routes.HANDLED, true)
    BackendStandIn::class.java.getResourceAsStream("art/$path")?.let { ctx.contentType("image/png").result(it) } ?: ctx.status(404)
}

internal fun Context.sendJson(status: Int, body: Any?) {
    status(status).contentType("application/json; charset=utf-8").result(Json.gson.toJson(body))
}
