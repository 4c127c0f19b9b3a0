// Stand-in for the photo-sharing service (not the real service): a small HTTP server on 127.0.0.1
// answering every endpoint that utils/InstagramApi calls, with its own data set built in code, plus
// a plain sign-in page that issues session cookies and placeholder media files under /media/.
//
// Accounts (id, username / password, full name):
//   1001 alice / alice-pass  "Alice Archer"  public,  follows bob, carol, dave;  4 posts, no stories
//   1002 bob   / bob-pass    "Bob Baker"     public,  follows alice; 15 posts, 3 stories,
//                                            highlights of 3 and 2 items, 14 IGTV videos
//   1003 carol / carol-pass  "Carol Chen"    PRIVATE, follows alice;  6 posts, 2 stories,
//                                            1 highlight of 2 items, 2 IGTV videos
//   1004 dave  / dave-pass   "Dave Diaz"     public,  follows nobody; 10 posts, 4 stories,
//                                            1 highlight of 2 items, 3 IGTV videos
//   1005 erin  / erin-pass   "Erin Evans"    public,  follows alice, dave; 2 posts, no stories
// Post k (0-based) of an account is GraphImage, GraphVideo, GraphImage, GraphSidecar for k % 4 = 0..3;
// a sidecar has 3 children: image, video, image. Shortcodes: "<username>p<k>" for posts,
// "<username>tv<k>" for IGTV. Stories alternate image/video (even/odd index); latest story times:
// dave newest, then carol, then bob. Home feed = followed accounts' posts, newest first:
// alice sees 31 (bob 15 + carol 6 + dave 10), erin sees 14 (alice 4 + dave 10); pages of 12.
// Reels tray: alice -> dave, carol, bob; erin -> dave. A private account the viewer doesn't follow
// answers empty lists (posts, stories, highlights, IGTV) and 404 for one post/video.
// Requests need the cookie "ds_user_id=<id>; sessionid=<token>" from a sign-in, else HTTP 403.
// Cursors (end_cursor) are the index of the next item as a string; "" once nothing remains.
package photoservice.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class StandInService {

    class Account(
        val id: Long, val username: String, val password: String, val fullName: String,
        val isPrivate: Boolean, val follows: List<String>,
        val posts: Int, val stories: Int, val highlights: List<Int>, val igtv: Int
    )

    companion object {
        val ACCOUNTS = listOf(
            Account(1001, "alice", "alice-pass", "Alice Archer", false, listOf("bob", "carol", "dave"), 4, 0, listOf(), 0),
            Account(1002, "bob", "bob-pass", "Bob Baker", false, listOf("alice"), 15, 3, listOf(3, 2), 14),
            Account(1003, "carol", "carol-pass", "Carol Chen", true, listOf("alice"), 6, 2, listOf(2), 2),
            Account(1004, "dave", "dave-pass", "Dave Diaz", false, listOf(), 10, 4, listOf(2), 3),
            Account(1005, "erin", "erin-pass", "Erin Evans", false, listOf("alice", "dave"), 2, 0, listOf(), 0)
        )
    }

    private class Media(
        val id: String, val code: String, val owner: Account, val type: String, val ts: Long,
        val caption: String, val children: List<Media> = listOf(), val title: String? = null
    ) {
        val isVideo get() = type == "GraphVideo"
    }

    private class Story(val pk: Long, val owner: Account, val isVideo: Boolean, val ts: Long)
    private class Highlight(val id: String, val owner: Account, val title: String, val items: List<Story>)
    private class Resp(val code: Int, val type: String, val body: ByteArray, val cookies: List<String> = listOf())

    private val gson = Gson()
    private val sessions = ConcurrentHashMap<String, Long>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val posts = ArrayList<Media>()       // newest first
    private val igtv = ArrayList<Media>()
    private val stories = ArrayList<Story>()
    private val highlights = ArrayList<Highlight>()
    private var server: ServerSocket? = null
    var address: String = ""
        private set

    init {
        val now = System.currentTimeMillis() / 1000
        var n = 0L
        fun nextId() = 7_000_000_000L + ++n
        // posts round-robin over accounts so the feed mixes owners; each a distinct time
        for (k in 0 until ACCOUNTS.maxOf { it.posts }) for (a in ACCOUNTS) if (k < a.posts) {
            val code = "${a.username}p$k"
            val type = listOf("GraphImage", "GraphVideo", "GraphImage", "GraphSidecar")[k % 4]
            val children = if (type != "GraphSidecar") listOf() else (0 until 3).map {
                Media(nextId().toString(), "${code}_$it", a, if (it == 1) "GraphVideo" else "GraphImage", 0, "")
            }
            posts.add(Media(nextId().toString(), code, a, type, now - 3600 - n * 1800, "Post $k by ${a.fullName}", children))
        }
        for (a in ACCOUNTS) for (k in 0 until a.igtv) {
            igtv.add(Media(nextId().toString(), "${a.username}tv$k", a, "GraphVideo", now - 2 * 86400 - n * 3000,
                "IGTV $k by ${a.fullName}", title = "${a.fullName} video ${k + 1}"))
        }
        // stories within the last day; dave's are the newest, bob's the oldest
        for (a in ACCOUNTS.reversed()) for (k in 0 until a.stories) {
            stories.add(Story(nextId(), a, k % 2 == 1, now - 60 - stories.size * 1200L))
        }
        for (a in ACCOUNTS) a.highlights.forEachIndexed { h, size ->
            val items = (0 until size).map { Story(nextId(), a, it % 2 == 1, now - 5 * 86400 - n * 3600) }
            highlights.add(Highlight(nextId().toString(), a, "${a.username} highlight ${h + 1}", items))
        }
    }

    fun start(port: Int = 0): String {
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        address = "http://127.0.0.1:${socket.localPort}"
        Thread {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                Thread { handle(client) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true; name = "photo-service-stand-in" }.start()
        return address
    }

    fun stop() {
        server?.close()
        server = null
    }

    // ---- HTTP ----

    private fun handle(client: Socket) = client.use {
        try {
            val input = client.getInputStream()
            val head = readHead(input).split("\r\n")
            val parts = head[0].split(" ")
            val method = parts[0]
            var target = parts.getOrElse(1) { "/" }
            if (target.startsWith("http")) target = "/" + target.substringAfter("://").substringAfter("/", "")
            val headers = head.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            val body = String(input.readNBytes(length), Charsets.UTF_8)
            val resp = try {
                route(method, target.substringBefore('?'), params(target.substringAfter('?', "")), headers, body)
            } catch (e: Exception) {
                json(500, mapOf("status" to "fail", "message" to e.toString()))
            }
            val out = StringBuilder("HTTP/1.1 ${resp.code} ${mapOf(200 to "OK", 403 to "Forbidden", 404 to "Not Found")[resp.code] ?: "Error"}\r\n")
                .append("Content-Type: ${resp.type}\r\nContent-Length: ${resp.body.size}\r\nConnection: close\r\n")
            resp.cookies.forEach { out.append("Set-Cookie: $it\r\n") }
            out.append("\r\n")
            client.getOutputStream().apply {
                write(out.toString().toByteArray(Charsets.ISO_8859_1))
                if (method != "HEAD") write(resp.body)
                flush()
            }
        } catch (e: Exception) {
        }
    }

    private fun readHead(input: InputStream): String {
        val buf = ByteArrayOutputStream()
        var last = 0
        while (true) {
            val b = input.read()
            if (b < 0) break
            buf.write(b)
            last = (last shl 8) or b
            if (last == 0x0D0A0D0A) break
        }
        return String(buf.toByteArray(), Charsets.ISO_8859_1).trimEnd()
    }

    private fun params(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }.associate {
        val value = it.substringAfter('=', "")
        it.substringBefore('=') to (if ('%' in value || '+' in value) URLDecoder.decode(value, "UTF-8") else value)
    }

    private fun json(code: Int, value: Any) = Resp(code, "application/json; charset=utf-8", gson.toJson(value).toByteArray())
    private fun html(code: Int, text: String, cookies: List<String> = listOf()) =
        Resp(code, "text/html; charset=utf-8", "<html><body>$text</body></html>".toByteArray(), cookies)

    private fun route(method: String, path: String, q: Map<String, String>, headers: Map<String, String>, body: String): Resp {
        val seg = path.split('/').filter { it.isNotEmpty() }
        if (seg.firstOrNull() == "media" && seg.size == 2) return mediaFile(seg[1])
        if (seg == listOf("accounts", "login")) return login(method, body)
        val cookies = (headers["cookie"] ?: "").split(';').map { it.trim() }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val viewer = ACCOUNTS.find { it.id == cookies["sessionid"]?.let { s -> sessions[s] } && it.id.toString() == cookies["ds_user_id"] }
            ?: return json(403, mapOf("status" to "fail", "message" to "login_required"))
        return when {
            seg == listOf("api", "v1", "accounts", "current_user") ->
                json(200, mapOf("status" to "ok", "user" to userShort(viewer)))
            seg == listOf("api", "v1", "feed", "reels_tray") -> json(200, mapOf("status" to "ok", "tray" to
                ACCOUNTS.filter { it.username in viewer.follows }.mapNotNull { a ->
                    val latest = stories.filter { it.owner == a }.maxOfOrNull { it.ts } ?: return@mapNotNull null
                    mapOf("id" to a.id, "latest_reel_media" to latest, "user" to userShort(a))
                }.sortedByDescending { it["latest_reel_media"] as Long }))
            seg.size == 6 && seg.take(4) == listOf("api", "v1", "feed", "user") && seg[5] == "reel_media" -> {
                val owner = ACCOUNTS.find { it.id.toString() == seg[4] }
                val items = if (owner == null || !sees(viewer, owner)) listOf() else stories.filter { it.owner == owner }.sortedBy { it.ts }
                json(200, mapOf("status" to "ok", "items" to items.map { reelItem(it) }))
            }
            seg == listOf("graphql", "query") -> graphql(viewer, q["query_hash"] ?: "", JsonParser.parseString(q["variables"] ?: "{}").asJsonObject)
            seg == listOf("web", "search", "topsearch") -> {
                val text = (q["query"] ?: "").lowercase()
                val found = ACCOUNTS.filter { text in it.username.lowercase() || text in it.fullName.lowercase() }
                // Search only matches accounts, by case-insensitive substring of username or full
                // name. The places and hashtags lists always come back empty, unlike the real
                // service, which can return entries in both.
                json(200, mapOf("status" to "ok", "places" to listOf<Any>(), "hashtags" to listOf<Any>(), "users" to
                    found.mapIndexed { i, a ->
                        mapOf("position" to i, "user" to userShort(a) + mapOf("is_private" to a.isPrivate,
                            "friendship_status" to mapOf("following" to (a.username in viewer.follows), "is_private" to a.isPrivate)))
                    }))
            }
            seg.size == 2 && seg[0] == "tv" -> {
                val video = igtv.find { it.code == seg[1] && sees(viewer, it.owner) }
                    ?: return json(404, mapOf("status" to "fail", "message" to "not found"))
                json(200, mapOf("graphql" to mapOf("shortcode_media" to node(video) + mapOf("owner" to owner(video.owner)))))
            }
            seg.size == 1 -> {
                val a = ACCOUNTS.find { it.username == seg[0] } ?: return json(404, mapOf("status" to "fail", "message" to "not found"))
                json(200, mapOf("graphql" to mapOf("user" to owner(a) + mapOf("is_private" to a.isPrivate,
                    "followed_by_viewer" to (a.username in viewer.follows),
                    "edge_owner_to_timeline_media" to page(visible(viewer, a, posts), null, 12) { node(it) }))))
            }
            else -> json(404, mapOf("status" to "fail", "message" to "unknown endpoint $path"))
        }
    }

    private fun graphql(viewer: Account, hash: String, v: JsonObject): Resp {
        fun str(key: String) = v.get(key)?.takeIf { !it.isJsonNull }?.asString
        fun user(id: String?) = ACCOUNTS.find { it.id.toString() == id }
        val first = v.get("first")?.asInt ?: 12
        return when (hash) {
            "e769aa130647d2354c40ea6a439bfc08" -> json(200, mapOf("data" to mapOf("user" to mapOf(
                "edge_owner_to_timeline_media" to page(visible(viewer, user(str("id")), posts), str("after"), first) { node(it) }))))
            "bc78b344a68ed16dd5d7f264681c4c76" -> json(200, mapOf("data" to mapOf("user" to mapOf(
                "edge_felix_video_timeline" to page(visible(viewer, user(str("id")), igtv), str("after"), first) { node(it) }))))
            "be74df6f00b60e676929508979bee98c" -> {
                val feed = posts.filter { it.owner.username in viewer.follows }
                val count = v.get("fetch_media_item_count")?.asInt ?: 12
                json(200, mapOf("data" to mapOf("user" to owner(viewer) + mapOf(
                    "edge_web_feed_timeline" to page(feed, str("fetch_media_item_cursor"), count) { node(it) + mapOf("owner" to owner(it.owner)) }))))
            }
            "2b0673e0dc4580674a88d426fe00ea90" -> {
                val post = posts.find { it.code == str("shortcode") && sees(viewer, it.owner) }
                    ?: return json(404, mapOf("status" to "fail", "message" to "not found"))
                json(200, mapOf("data" to mapOf("shortcode_media" to node(post) + mapOf("owner" to owner(post.owner)))))
            }
            "c9100bf9110dd6361671f113dd02e7d6" -> {
                val reels = visible(viewer, user(str("user_id")), highlights)
                json(200, mapOf("data" to mapOf("user" to mapOf("edge_highlight_reels" to mapOf("edges" to reels.map { h ->
                    val cover = media("story${h.items[0].pk}.jpg")
                    mapOf("node" to mapOf("__typename" to "GraphHighlightReel", "id" to h.id, "title" to h.title,
                        "cover_media" to mapOf("thumbnail_src" to cover), "cover_media_cropped_thumbnail" to mapOf("url" to cover),
                        "owner" to owner(h.owner)))
                })))))
            }
            "52a36e788a02a3c612742ed5146f1676" -> {
                val id = v.getAsJsonArray("highlight_reel_ids")?.firstOrNull()?.asString
                val reels = highlights.filter { it.id == id && sees(viewer, it.owner) }
                json(200, mapOf("data" to mapOf("reels_media" to reels.map { h ->
                    mapOf("id" to h.id, "owner" to owner(h.owner), "items" to h.items.map { highlightItem(it) })
                })))
            }
            else -> json(400, mapOf("status" to "fail", "message" to "unknown query_hash $hash"))
        }
    }

    // ---- data helpers ----

    private fun sees(viewer: Account, a: Account) = !a.isPrivate || viewer == a || a.username in viewer.follows

    private fun <T> visible(viewer: Account, a: Account?, all: List<T>): List<T> =
        if (a == null || !sees(viewer, a)) listOf() else all.filter {
            when (it) { is Media -> it.owner == a; is Highlight -> it.owner == a; else -> false }
        }

    private fun <T> page(list: List<T>, after: String?, first: Int, node: (T) -> Any): Map<String, Any> {
        val start = (after?.toIntOrNull() ?: 0).coerceIn(0, list.size)
        val end = minOf(start + first, list.size)
        return mapOf("count" to list.size,
            "page_info" to mapOf("has_next_page" to (end < list.size), "end_cursor" to if (end < list.size) "$end" else ""),
            "edges" to list.subList(start, end).map { mapOf("node" to node(it)) })
    }

    private fun media(name: String) = "$address/media/$name"
    private fun avatar(a: Account) = media("avatar_${a.username}.jpg")

    private fun userShort(a: Account) =
        mapOf("pk" to a.id, "username" to a.username, "full_name" to a.fullName, "profile_pic_url" to avatar(a))

    private fun owner(a: Account) =
        mapOf("id" to a.id.toString(), "username" to a.username, "full_name" to a.fullName, "profile_pic_url" to avatar(a))

    private fun node(m: Media): Map<String, Any> {
        // a multi-item post shows its first item's picture, as the service does
        val display = media("${(m.children.firstOrNull() ?: m).code}.jpg")
        // Every node claims a 640×800 size, but the JPEG served under /media/ for it is only 16×16
        // (see mediaFile). The real service reports each picture's actual dimensions.
        val n = mutableMapOf<String, Any>(
            "__typename" to m.type, "id" to m.id, "shortcode" to m.code, "is_video" to m.isVideo,
            "display_url" to display, "thumbnail_src" to display, "display_resources" to listOf(mapOf("src" to display,
                "config_width" to 640, "config_height" to 800)), "dimensions" to mapOf("height" to 800, "width" to 640))
        if (m.isVideo) n["video_url"] = media("${m.code}.mp4")
        if (m.children.isNotEmpty()) n["edge_sidecar_to_children"] = mapOf("edges" to m.children.map { mapOf("node" to node(it)) })
        if (m.ts == 0L) return n   // sidecar child
        // Like counts here are fixed numbers made from the media id: id mod 50 plus 3, giving
        // 3..52. Comment counts are a third of that, and viewer_has_liked and viewer_has_saved are
        // always false. The real service reports actual counts and the viewer's own state.
        val likes = (m.id.toLong() % 50).toInt() + 3
        n += mapOf("taken_at_timestamp" to m.ts, "viewer_has_liked" to false, "viewer_has_saved" to false,
            "edge_media_to_caption" to mapOf("edges" to listOf(mapOf("node" to mapOf("text" to m.caption)))),
            "edge_media_to_comment" to mapOf("count" to likes / 3), "edge_media_preview_comment" to mapOf("count" to likes / 3),
            "edge_media_preview_like" to mapOf("count" to likes), "owner" to mapOf("id" to m.owner.id.toString()))
        // Every IGTV video reports the same fixed 30.0-second duration, whatever its file holds.
        // The real service gives each video's own length.
        if (m.title != null) n += mapOf("title" to m.title, "video_duration" to 30.0, "product_type" to "igtv")
        return n
    }

    private fun reelItem(s: Story): Map<String, Any> {
        val item = mutableMapOf<String, Any>("pk" to s.pk, "id" to "${s.pk}_${s.owner.id}", "taken_at" to s.ts,
            "media_type" to if (s.isVideo) 2 else 1,
            "image_versions2" to mapOf("candidates" to listOf(mapOf("url" to media("story${s.pk}.jpg"), "width" to 720, "height" to 1280))),
            "user" to userShort(s.owner))
        // Story videos always report 5.5 seconds, and highlight videos 6.0 seconds below, instead
        // of their real lengths.
        if (s.isVideo) item += mapOf("video_versions" to listOf(mapOf("url" to media("story${s.pk}.mp4"), "width" to 720, "height" to 1280)),
            "video_duration" to 5.5)
        return item
    }

    private fun highlightItem(s: Story): Map<String, Any> {
        val image = media("story${s.pk}.jpg")
        val item = mutableMapOf<String, Any>("__typename" to if (s.isVideo) "GraphStoryVideo" else "GraphStoryImage",
            "id" to s.pk.toString(), "is_video" to s.isVideo, "display_url" to image, "taken_at_timestamp" to s.ts,
            "expiring_at_timestamp" to s.ts + 86400,
            "display_resources" to listOf(mapOf("src" to image, "config_width" to 720, "config_height" to 1280)))
        if (s.isVideo) item += mapOf("video_duration" to 6.0,
            "video_resources" to listOf(mapOf("src" to media("story${s.pk}.mp4"), "config_width" to 720, "config_height" to 1280)))
        return item
    }

    // ---- media files and sign-in ----

    private fun mediaFile(name: String): Resp = when {
        // The file holds only these two boxes and no media track, so a player has nothing to play,
        // unlike a real video from the service.
        name.endsWith(".mp4") -> {
            // an "ftyp" box followed by a "free" box holding the name, so each file differs
            val free = name.toByteArray()
            val bytes = ByteArrayOutputStream()
            bytes.write(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray())
            val size = free.size + 8
            bytes.write(byteArrayOf((size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte()))
            bytes.write("free".toByteArray() + free)
            Resp(200, "video/mp4", bytes.toByteArray())
        }
        name.endsWith(".jpg") -> Resp(200, "image/jpeg", images.getOrPut(name) {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            // Every pixel gets the same colour, taken from the low 24 bits of the name's hash, so
            // each picture is a flat 16×16 square. Only its name tells pictures apart, unlike real
            // photos.
            for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, name.hashCode() and 0xFFFFFF)
            ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        })
        else -> json(404, mapOf("status" to "fail", "message" to "no such file"))
    }

    private val loginForm = "<form method=\"post\" action=\"/accounts/login/\">" +
        "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>" +
        "<button type=\"submit\">Log in</button></form>"

    private fun login(method: String, body: String): Resp {
        if (method != "POST") return html(200, loginForm)
        val form = params(body)
        val account = ACCOUNTS.find { it.username == form["username"] && it.password == form["password"] }
            ?: return html(403, "<p>Wrong username or password.</p>$loginForm")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = account.id
        return html(200, "<p>Signed in as ${account.username}</p>", listOf("sessionid=$token; Path=/",
            "ds_user_id=${account.id}; Path=/", "csrftoken=${UUID.randomUUID().toString().replace("-", "")}; Path=/"))
    }
}
