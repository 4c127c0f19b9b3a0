/*
 * Fetches Instagram content for the signed-in account over HttpURLConnection and maps the JSON
 * replies onto the app's model objects. Each fetch method builds a request URL, passes it through
 * endpoint so the companion's serviceAddress can redirect it, sets one fixed header set plus a
 * Cookie built from dsUserId and sessionId, and then hands the connection to readResponse, which
 * decodes the body by its Content-Encoding. setSessionId and setDsUserId need to run before any
 * fetch, or the Cookie carries the text "null" for the missing value. Every fetch except
 * fetchReelsTray catches all exceptions, logs them to Crashlytics and returns whatever partly
 * filled object it had. fetchUserReels also refills the videoUrls map that the instance keeps
 * between calls.
 */
package com.dalvorix.storysaver.utils

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.dalvorix.storysaver.model.CommentSection
import com.dalvorix.storysaver.model.Comment
import com.dalvorix.storysaver.model.LoginSession
import com.dalvorix.storysaver.model.MediaInfo
import com.dalvorix.storysaver.model.StoryGroup
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.model.StoryMeta
import com.dalvorix.storysaver.model.UserInfo
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import org.brotli.dec.BrotliInputStream
import org.json.JSONObject

/**
 * Instances are independent: each one keeps its own cookie pair and videoUrls map, while
 * serviceAddress in the companion is shared by all of them.
 */
class InstagramApi {

    /**
     * Session cookie value. It stays null until setSessionId runs, and string concatenation then
     * puts the text "null" into every Cookie header.
     */
    private var sessionId: String? = null
    /**
     * User id cookie value, paired with sessionId in each request's Cookie header and concatenated
     * the same way, so it also becomes "null" while unset.
     */
    private var dsUserId: String? = null
    /**
     * Passed through endpoint each time fetchReelsTray runs, not when the field is set, so a
     * serviceAddress assigned later still applies to it.
     */
    private val reelsTrayUrl =
        "https://i.instagram.com/api/v1/feed/reels_tray/"

    /**
     * Maps each video's preview image URL to its video URL for the last fetchUserReels call. It is
     * cleared only once a reply has arrived, so after a failed request it still holds the previous
     * user's entries.
     */
    private var videoUrls = hashMapOf<String, String>()

    /**
     * Fetches one page of at most 12 timeline posts for userId. The next-page cursor goes into
     * title and has_next_page into expanded, so the next page is fetched by passing the returned
     * title back as cursor.
     */
    fun fetchUserMedia(cursor: String?, userId: String?): StoryGroup {
        val storyGroup = StoryGroup()
        try {
            // userId and cursor are concatenated between quotes inside the variables JSON, and
            // "first":12 sets the page size.
            val obj = URL(endpoint("https://www.instagram.com/graphql/query/?query_hash=e769aa130647d2354c40ea6a439bfc08&variables={\"id\":\"" + userId + "\",\"first\":12,\"after\":\"" + cursor + "\"}"))

            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            // Because this header is set by hand, the body arrives compressed in whichever of the
            // three encodings the server picks, and readResponse is what decodes it.
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            // The Cookie is built from the two fields when the request is made, so calling a
            // setter affects the next fetch on this instance.
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            // Reading responseCode sends the request. Any status then goes on to readResponse,
            // where inputStream throws an IOException for 4xx and 5xx replies, and the outer catch
            // logs it.
            val responseCode = con.responseCode
            val response = readResponse(con)
            // The inner try catches JSON shape errors and the outer one catches network errors.
            // Both only log, and storyGroup is returned with whatever fields were set before the
            // failure.
            try {
                val data = JSONObject(response).getJSONObject("data").getJSONObject("user")
                    .getJSONObject("edge_owner_to_timeline_media")
                storyGroup.title = data.getJSONObject("page_info").getString("end_cursor")
                storyGroup.expanded = data.getJSONObject("page_info").getBoolean("has_next_page")

                // items is created only after page_info has been parsed, so a reply without
                // page_info returns a group whose items stay null.
                storyGroup.items = arrayListOf()
                val edges = data.getJSONArray("edges")
                for (index in 0 until edges.length()) {
                    val storyItem = StoryItem()
                    val item = edges.getJSONObject(index).getJSONObject("node")
                    // Each getX call throws JSONException when its key is missing. That ends the
                    // whole loop, and the items added before it stay in the list.
                    storyItem.storyType = item.getString("__typename")
                    storyItem.id = item.getString("id")
                    storyItem.isVideo = item.getBoolean("is_video")
                    storyItem.thumbnailUrl = item.getString("display_url")
                    storyItem.shortcode = item.getString("shortcode")

                    val edge_media_to_caption =
                        item.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    // Only the first caption edge is read. When there are no edges, caption keeps
                    // whatever default StoryItem gives it.
                    if (edge_media_to_caption.length() > 0)
                        storyItem.caption =
                            edge_media_to_caption.getJSONObject(0).getJSONObject("node")
                                .getString("text")
                    storyItem.createdAt = item.getLong("taken_at_timestamp")
                    // commentCount comes from edge_media_to_comment.count. A node without that
                    // object throws here, after its other fields were filled but before it is
                    // added.
                    storyItem.commentCount =
                        item.getJSONObject("edge_media_to_comment").getInt("count")

                    storyGroup.items?.add(storyItem)
                }

            } catch (e: Exception) {
                println(e)
                Crashlytics.logException(e)
            }

        } catch (e: Exception) {
            println(e)
            Crashlytics.logException(e)
        }
        return storyGroup
    }


    /**
     * Loads one video post by shortcode from the post's ?__a=1 JSON into a Comment, reusing
     * Comment's fields: author gets __typename, text the media id, pinned the is_video flag,
     * replyTo thumbnail_src, id the shortcode, username the title, and parentId, fullName,
     * ownerUsername and ownerProfilePicUrl the owner's data.
     */
    fun fetchTvVideo(shortcode: String?): Comment {
        val comment = Comment()
        try {
            val obj =
                URL(endpoint("https://www.instagram.com/tv/$shortcode/?__a=1"))

            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                // The post object is read from graphql.shortcode_media, not from a data root like
                // the GraphQL query replies.
                val data = JSONObject(response).getJSONObject("graphql")
                    .getJSONObject("shortcode_media")

                comment.fullName = data.getJSONObject("owner").getString("full_name")
                comment.ownerUsername = data.getJSONObject("owner").getString("username")
                comment.ownerProfilePicUrl = data.getJSONObject("owner").getString("profile_pic_url")
                comment.parentId = data.getJSONObject("owner").getString("id")

                comment.author = data.getString("__typename")
                comment.text = data.getString("id")
                comment.pinned = data.getBoolean("is_video")
                comment.avatarUrl = data.getString("display_url")
                comment.replyTo = data.getString("thumbnail_src")
                comment.id = data.getString("shortcode")
                // avatarUrl first gets display_url and is then overwritten: video_url when pinned
                // (is_video) is true, otherwise display_url again. pinned!! cannot fail here
                // because getBoolean has just set it.
                comment.avatarUrl = if (comment.pinned!!) {
                    data.getString("video_url")
                } else {
                    data.getString("display_url")
                }

                // A reply without an edge_media_to_caption object throws here, so username and
                // timestamp below stay unset while the owner and media fields above are kept.
                val edge_media_to_caption =
                    data.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                if (edge_media_to_caption.length() > 0) {
                    comment.caption =
                        edge_media_to_caption.getJSONObject(0).getJSONObject("node")
                            .getString("text")
                }

                comment.username = data.getString("title")
                comment.timestamp = data.getLong("taken_at_timestamp")

            } catch (e: Exception) {
                Crashlytics.logException(e)
                println(e)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            println(e)
        }
        return comment
    }

    /**
     * Fetches the accounts in the signed-in user's story tray and returns one StoryMeta per
     * account, ordered by ReelTimeComparator. Unlike the other fetches it lets failures reach the
     * caller: an IOException from the status read, and Exception("NOT_OK") for any status other
     * than 200.
     */
    fun fetchReelsTray(): List<StoryMeta> {
        val url = try {
            URL(endpoint(reelsTrayUrl))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        }
        // The as cast applies to the whole try expression, which is why connection has the type
        // HttpURLConnection? and needs !! below.
        val connection = try {
            url!!.openConnection()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } as HttpURLConnection?

        try {
            connection!!.requestMethod = "GET"
        } catch (e: ProtocolException) {
            e.printStackTrace()
        }

        connection!!.setRequestProperty("accept-encoding", "gzip, deflate, br")
        connection.setRequestProperty("x-ig-capabilities", "3w==")
        connection.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
        connection.setRequestProperty(
            "User-Agent",
            "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
        )
        connection.setRequestProperty("Accept", "*/*")
        connection.setRequestProperty("Referer", "https://www.instagram.com/")
        connection.setRequestProperty("authority", "i.instagram.com/")

        // Both cookie fields go into this header. Without a valid session the status check below
        // is where the call fails.
        connection.setRequestProperty(
            "Cookie",
            "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
        )


        try {
            // Exception("NOT_OK") is not an IOException, so the catch below does not take it and
            // it propagates to the caller just as the rethrown IOException does.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception("NOT_OK")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e // no answer (offline): the caller shows its cached list
        }

        // jsonString stays null if reading the body fails. The JSONObject parse below then throws,
        // and its catch returns an empty list instead of propagating.
        var jsonString: String? = null

        try {
            jsonString = readResponse(connection)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
        val storyList = ArrayList<StoryMeta>()
        try {
            // Each tray entry holds a user object and, beside it, a latest_reel_media value, which
            // is why the loop reads from two levels.
            val data = JSONObject(jsonString).getJSONArray("tray")

            for (i in 0 until data.length()) {
                val obj = data.getJSONObject(i).getJSONObject("user")
                val storyMeta = StoryMeta()
                // StoryMeta's fields are reused as in searchUsers and fetchCurrentUser: headline
                // holds the picture URL, subtitle the full name, label the username and caption
                // the user pk.
                storyMeta.headline = obj["profile_pic_url"].toString()
                storyMeta.subtitle = obj["full_name"].toString()
                storyMeta.label = obj["username"].toString()
                storyMeta.caption = obj["pk"].toString() //user id
                val latest_reel_media = data.getJSONObject(i)
                // viewCount holds latest_reel_media parsed as a Long. A non-numeric value throws
                // NumberFormatException, which ends the loop and keeps the earlier entries.
                storyMeta.viewCount = latest_reel_media["latest_reel_media"].toString().toLong()
                Log.d("User", obj["username"].toString())
                storyList.add(storyMeta)
            }

            // The sort sits inside the try, so an exception part-way through the list returns the
            // entries gathered so far without sorting them. Lists of zero or one entry are already
            // in order.
            if (storyList.size > 1)
                storyList.sortWith(ReelTimeComparator())
        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }
        return storyList
    }
    /**
     * Loads a user's profile JSON by username: full name, username, picture URL and id, plus the
     * first page of timeline posts. As in fetchUserMedia, the end cursor goes into title and
     * has_next_page into expanded, and the posts are mapped with the same node fields.
     */
    fun fetchProfile(username: String?): StoryGroup {
        val storyGroup = StoryGroup()
        try {
            val obj = URL(endpoint("https://www.instagram.com/$username/?__a=1"))

            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val data = JSONObject(response).getJSONObject("graphql")
                // The four identity fields are set first. A reply without
                // edge_owner_to_timeline_media still returns them, with items left null.
                storyGroup.fullName = data.getJSONObject("user").getString("full_name")
                storyGroup.username = data.getJSONObject("user").getString("username")
                storyGroup.profilePicUrl = data.getJSONObject("user").getString("profile_pic_url")
                storyGroup.userId = data.getJSONObject("user").getString("id")


                val edge_owner_to_timeline_media = data.getJSONObject("user")
                    .getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges")
                // page_info is read through the full path twice, once for the flag and once for
                // the cursor. A missing key throws before items is created.
                storyGroup.expanded = data.getJSONObject("user")
                    .getJSONObject("edge_owner_to_timeline_media").getJSONObject("page_info")
                    .getBoolean("has_next_page")
                storyGroup.title = data.getJSONObject("user")
                    .getJSONObject("edge_owner_to_timeline_media").getJSONObject("page_info")
                    .getString("end_cursor")
                storyGroup.items = arrayListOf()

                // Each node is mapped exactly as in fetchUserMedia, and the first bad node ends
                // the list at that point.
                for (index in 0 until edge_owner_to_timeline_media.length()) {
                    val storyItem = StoryItem()
                    val item =
                        edge_owner_to_timeline_media.getJSONObject(index).getJSONObject("node")
                    storyItem.storyType = item.getString("__typename")
                    storyItem.id = item.getString("id")
                    storyItem.isVideo = item.getBoolean("is_video")
                    storyItem.thumbnailUrl = item.getString("display_url")
                    storyItem.shortcode = item.getString("shortcode")
                    val edge_media_to_caption =
                        item.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (edge_media_to_caption.length() > 0)
                        storyItem.caption =
                            edge_media_to_caption.getJSONObject(0).getJSONObject("node")
                                .getString("text")
                    storyItem.createdAt = item.getLong("taken_at_timestamp")
                    storyItem.commentCount =
                        item.getJSONObject("edge_media_to_comment").getInt("count")

                    storyGroup.items?.add(storyItem)
                }

            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }

        return storyGroup
    }


    /**
     * Fetches one page of the home feed timeline. Each post becomes a StoryItem with its size,
     * media URL, owner details, like and save state, counts and, for sidecars, its children. The
     * result's title and expanded hold the next-page cursor and flag.
     */
    fun fetchFeed(cursor: String? = null): StoryGroup {

        // This first-page template has no cursor key, and the template below is used once a cursor
        // is given.
        var feedUrl =
            "https://www.instagram.com/graphql/query/?query_hash=be74df6f00b60e676929508979bee98c&variables={\"cached_feed_item_ids\":[],\"fetch_media_item_count\":12,\"fetch_comment_count\":4,\"fetch_like\":3,\"has_stories\":false,\"has_threaded_comments\":true}"
        if (cursor != null) {
            val argStr =
                "https://www.instagram.com/graphql/query/?query_hash=be74df6f00b60e676929508979bee98c&variables={\"cached_feed_item_ids\":[],\"fetch_media_item_count\":12,\"fetch_media_item_cursor\":\"{0}\",\"fetch_comment_count\":4,\"fetch_like\":3,\"has_stories\":false,\"has_threaded_comments\":true}"
            // Every "{0}" in the template is replaced with the cursor text, and the template holds
            // it once. For example, cursor abc gives "fetch_media_item_cursor":"abc".
            feedUrl = argStr.replace("{0}", cursor)
        }
        val storyGroup = StoryGroup()
        try {
            val obj = URL(endpoint(feedUrl))
            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val data = JSONObject(response)
                // expanded and title come from edge_web_feed_timeline.page_info. A reply without
                // them throws before the viewer fields and items are set.
                storyGroup.expanded = data.getJSONObject("data").getJSONObject("user")
                    .getJSONObject("edge_web_feed_timeline")
                    .getJSONObject("page_info")
                    .getBoolean("has_next_page")
                storyGroup.title = data.getJSONObject("data").getJSONObject("user")
                    .getJSONObject("edge_web_feed_timeline")
                    .getJSONObject("page_info")
                    .getString("end_cursor")
                // userId, username and profilePicUrl here are those of data.user, the account
                // whose feed this is, not of the posts' owners.
                storyGroup.userId = data.getJSONObject("data").getJSONObject("user").getString("id")
                storyGroup.username = data.getJSONObject("data").getJSONObject("user").getString("username")
                storyGroup.profilePicUrl = data.getJSONObject("data").getJSONObject("user").getString("profile_pic_url")
                val edges = data.getJSONObject("data").getJSONObject("user").getJSONObject("edge_web_feed_timeline")
                    .getJSONArray("edges")
                storyGroup.items = arrayListOf()

                for (index in 0 until edges.length()) {
                    val storyItem = StoryItem()
                    val item = edges.getJSONObject(index).getJSONObject("node")
                    storyItem.storyType = item.getString("__typename")
                    // Suggested-user units are dropped right after their type is read, so none of
                    // their other fields are read and the unit is never added.
                    if (storyItem.storyType == "GraphSuggestedUserFeedUnit")
                        continue
                    storyItem.mediaHeight = item.getJSONObject("dimensions").getInt("height")
                    storyItem.mediaWidth = item.getJSONObject("dimensions").getInt("width")
                    storyItem.id = item.getString("id")
                    storyItem.isVideo = item.getBoolean("is_video")
                    // isVideo!! cannot fail here because it was just set from getBoolean. Videos
                    // get video_url and images get display_url.
                    storyItem.mediaUrl =
                        if (storyItem.isVideo!!) item.getString("video_url") else item.getString("display_url")
                    val display_resources = item.getJSONArray("display_resources")
                    // The thumbnail is the first display_resources entry. An empty array throws,
                    // which ends the loop at this post.
                    storyItem.thumbnailUrl = display_resources.getJSONObject(0).getString("src")
                    val edge_media_to_caption =
                        item.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (edge_media_to_caption.length() > 0)
                        storyItem.caption =
                            edge_media_to_caption.getJSONObject(0).getJSONObject("node")
                                .getString("text")
                    storyItem.createdAt = item.getLong("taken_at_timestamp")
                    storyItem.userPk = item.getJSONObject("owner").getString("id")
                    storyItem.owner = item.getJSONObject("owner").getString("username")
                    storyItem.fullName = item.getJSONObject("owner").getString("full_name")
                    storyItem.profilePicUrl = item.getJSONObject("owner").getString("profile_pic_url")
                    storyItem.viewerHasLiked = item.getBoolean("viewer_has_liked")
                    storyItem.viewerHasSaved = item.getBoolean("viewer_has_saved")
                    storyItem.commentCount = item.getJSONObject("edge_media_preview_comment").getInt("count")
                    storyItem.shortcode = item.getString("shortcode")
                    storyItem.likeCount = item.getJSONObject("edge_media_preview_like").getInt("count")
                    // Every post gets an empty children list. Only GraphSidecar posts fill it.
                    storyItem.children = arrayListOf()

                    if (storyItem.storyType == "GraphSidecar") {
                        val edge_sidecar_to_children =
                            item.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
                        // This inner index shadows the outer loop's variable. Each for loop keeps
                        // its own range, so the outer iteration is unaffected.
                        for (index in 0 until edge_sidecar_to_children.length()) {
                            val childItem = StoryItem()
                            val child =
                                edge_sidecar_to_children.getJSONObject(index).getJSONObject("node")

                            childItem.storyType = child.getString("__typename")
                            childItem.id = child.getString("id")

                            childItem.isVideo = child.getBoolean("is_video")
                            childItem.mediaUrl =
                                if (childItem.isVideo!!) child.getString("video_url") else child.getString(
                                    "display_url"
                                )
                            val childDisplay = child.getJSONArray("display_resources")
                            childItem.thumbnailUrl = childDisplay.getJSONObject(0).getString("src")
                            storyItem.children?.add(childItem)
                        }
                    }
                    // A post is added only after all its children parse, so a bad child drops that
                    // post and every post after it.
                    storyGroup.items?.add(storyItem)
                }

            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }

        return storyGroup
    }

    /**
     * Searches Instagram users matching [query] and returns one [StoryMeta] per user found.
     */
    fun searchUsers(query: String): ArrayList<StoryMeta> {
        // One StoryMeta is built per entry of the reply's users array. The reply's other arrays
        // are not read.
        val storyList = ArrayList<StoryMeta>()
        try {
            // The query is URL-encoded as UTF-8 before it goes into the query string, so spaces
            // and symbols in a search reach the server intact.
            val obj =
                URL(endpoint("https://www.instagram.com/web/search/topsearch/?context=blended&query=${URLEncoder.encode(query, "UTF-8")}&rank_token=1&include_reel=true"))
            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val data = JSONObject(response).getJSONArray("users")

                for (i in 0 until data.length()) {
                    val storyMeta = StoryMeta()
                    storyMeta.headline =
                        data.getJSONObject(i).getJSONObject("user")
                            .getString("profile_pic_url")

                    storyMeta.subtitle =
                        data.getJSONObject(i).getJSONObject("user").getString("full_name") //fullname

                    // caption gets the user pk and label the username, the same slots
                    // fetchReelsTray and fetchCurrentUser use, so callers can treat the three
                    // lists alike.
                    storyMeta.caption =
                        data.getJSONObject(i).getJSONObject("user").getString("pk") //userId
                    storyMeta.label =
                        data.getJSONObject(i).getJSONObject("user").getString("username") // username
                    storyMeta.isArchived =
                        data.getJSONObject(i).getJSONObject("user").getJSONObject("friendship_status")
                            .getBoolean("following") // isfollowing
                    storyMeta.isPinned = data.getJSONObject(i).getJSONObject(

                        "user"
                    ).getJSONObject("friendship_status").getBoolean("is_private") // is private
                    // A user is added only after all six fields parse. The first entry lacking
                    // friendship_status, for example, ends the list there.
                    storyList.add(storyMeta)
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }

        return storyList
    }

    /**
     * Stores the value with no checks. An empty string is sent as is in the next request's Cookie.
     */
    fun setSessionId(sessionIdInp: String) {
        sessionId = sessionIdInp
    }

    /**
     * Returns the stored value unchanged, which is null until setSessionId has run.
     */
    fun getSessionIdValue(): String? {
        return sessionId
    }

    fun setDsUserId(ds_user_idInp: String) {
        dsUserId = ds_user_idInp;
    }

    fun getDsUserIdValue(): String? {
        return dsUserId
    }

    /**
     * Fetches the signed-in account from the current_user API. It fills the same StoryMeta slots
     * as fetchReelsTray: caption gets the pk, subtitle the full name, label the username and
     * headline the picture URL.
     */
    fun fetchCurrentUser(): StoryMeta {
        val storyMeta = StoryMeta()
        try {
            val obj = URL(endpoint("https://i.instagram.com/api/v1/accounts/current_user"))

            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val data = JSONObject(response)
                // pk is read with getLong and then turned into text, so a pk sent as the number
                // 123 or as the string "123" both end up as "123".
                storyMeta.caption =
                    data.getJSONObject("user").getLong("pk").toString()
                storyMeta.subtitle =
                    data.getJSONObject("user").getString("full_name")
                storyMeta.label =
                    data.getJSONObject("user").getString("username")
                storyMeta.headline =
                    data.getJSONObject("user").getString("profile_pic_url")

            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }


        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }
        return storyMeta
    }

    /**
     * Fetches one page of at most 12 entries from userId's edge_felix_video_timeline into a
     * CommentSection. threadId gets the end cursor and hasMore the next-page flag, and threadId is
     * passed back as cursor to get the following page.
     */
    fun fetchVideoTimeline(userId: String?, cursor: String? = null): CommentSection {
        var commentSectionUrl =
            "https://www.instagram.com/graphql/query/?query_hash=bc78b344a68ed16dd5d7f264681c4c76&variables={\"id\":\"$userId\",\"first\":12}"
        if (cursor != null) {
            val argStr =
                "https://www.instagram.com/graphql/query/?query_hash=bc78b344a68ed16dd5d7f264681c4c76&variables={\"id\":\"$userId\",\"first\":12,\"after\":\"{0}\"}"
            // The cursor replaces "{0}" in the template, as in fetchFeed, while userId is already
            // in both templates through string interpolation.
            commentSectionUrl = argStr.replace("{0}", cursor)
        }
        val commentSection = CommentSection()
        try {
            val obj =
                URL(endpoint(commentSectionUrl))
            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val data = JSONObject(response).getJSONObject("data").getJSONObject("user")
                    .getJSONObject("edge_felix_video_timeline")
                commentSection.threadId = data.getJSONObject("page_info").getString("end_cursor")
                commentSection.hasMore = data.getJSONObject("page_info").getBoolean("has_next_page")

                commentSection.comments = arrayListOf()
                val edges = data.getJSONArray("edges")
                for (index in 0 until edges.length()) {
                    // Each node becomes a Comment with its fields reused as in fetchTvVideo,
                    // except that likes holds edge_media_to_comment.count.
                    val storyItem = Comment()
                    val item = edges.getJSONObject(index).getJSONObject("node")
                    storyItem.author = item.getString("__typename")
                    storyItem.text = item.getString("id")
                    storyItem.pinned = item.getBoolean("is_video")
                    storyItem.avatarUrl = item.getString("display_url")
                    storyItem.replyTo = item.getString("thumbnail_src")
                    storyItem.id = item.getString("shortcode")

                    val edge_media_to_caption =
                        item.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (edge_media_to_caption.length() > 0)
                        storyItem.caption =
                            edge_media_to_caption.getJSONObject(0).getJSONObject("node")
                                .getString("text")
                    storyItem.username = item.getString("title")
                    storyItem.timestamp = item.getLong("taken_at_timestamp")
                    // A node without edge_media_to_comment throws here, which ends the loop.
                    // Earlier entries and the page fields stay in the result.
                    storyItem.likes = item.getJSONObject("edge_media_to_comment").getInt("count")

                    commentSection.comments?.add(storyItem)
                }

            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }
        return commentSection
    }

    /**
     * Loads one post by shortcode through a GraphQL query. It reads the owner, the media type and
     * id, the caption, the like and save state, the like and comment counts, the media URL and
     * size and, for a sidecar, each child with its own size and URLs.
     */
    fun fetchPost(shortcode: String?): StoryItem {
        val storyItem = StoryItem()
        try {
            val obj =
                URL(endpoint("https://www.instagram.com/graphql/query/?query_hash=2b0673e0dc4580674a88d426fe00ea90&variables={\"shortcode\":\"" + shortcode + "\",\"child_comment_count\":3,\"fetch_comment_count\":40,\"parent_comment_count\":24,\"has_threaded_comments\":true}"))

            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val data = JSONObject(response).getJSONObject("data").getJSONObject("shortcode_media")

                storyItem.fullName =
                    data.getJSONObject("owner").getString("full_name")
                storyItem.owner = data.getJSONObject("owner").getString("username")
                storyItem.profilePicUrl =
                    data.getJSONObject("owner").getString("profile_pic_url")
                storyItem.userPk = data.getJSONObject("owner").getString("id")
                // storyType, set here, is what decides below whether sidecar children are read.
                storyItem.storyType = data.getString("__typename")
                storyItem.id = data.getString("id")
                storyItem.isVideo = data.getBoolean("is_video")

                val edge_media_to_caption =
                    data.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                // Only the first caption edge is used. With zero edges, caption keeps its default.
                val size = edge_media_to_caption.length()
                if (size > 0) {
                    storyItem.caption =
                        edge_media_to_caption.getJSONObject(0).getJSONObject("node")
                            .getString("text")
                }
                storyItem.shortcode = data.getString("shortcode")
                storyItem.viewerHasLiked = data.getBoolean("viewer_has_liked")
                storyItem.viewerHasSaved = data.getBoolean("viewer_has_saved")
                storyItem.likeCount =
                    data.getJSONObject("edge_media_preview_like").getInt("count")
                storyItem.commentCount =
                    data.getJSONObject("edge_media_preview_comment").getInt(
                        "count"
                    )

                // mediaUrl is video_url for videos and display_url otherwise, while thumbnailUrl
                // below is always display_url, so for an image both hold the same URL.
                storyItem.mediaUrl =
                    if (storyItem.isVideo!!) data.getString("video_url") else data.getString(
                        "display_url"
                    )

                storyItem.thumbnailUrl = data.getString("display_url")
                storyItem.mediaHeight =
                    data.getJSONObject("dimensions").getInt("height")
                storyItem.mediaWidth =
                    data.getJSONObject("dimensions").getInt("width")
                storyItem.children = arrayListOf()
                // Unlike fetchFeed's children, these children also get mediaHeight and mediaWidth
                // from their own dimensions.
                if (storyItem.storyType == "GraphSidecar") {
                    val edge_sidecar_to_children =
                        data.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
                    for (index in 0 until edge_sidecar_to_children.length()) {
                        val childItem = StoryItem()
                        val item =
                            edge_sidecar_to_children.getJSONObject(index).getJSONObject("node")

                        childItem.storyType = item.getString("__typename")
                        childItem.id = item.getString("id")

                        childItem.isVideo = item.getBoolean("is_video")
                        childItem.mediaHeight =
                            item.getJSONObject("dimensions").getInt("height")
                        childItem.mediaWidth =
                            item.getJSONObject("dimensions").getInt("width")
                        childItem.mediaUrl =
                            if (childItem.isVideo!!) item.getString("video_url") else item.getString(
                                "display_url"
                            )

                        val display_resources = item.getJSONArray("display_resources")
                        childItem.thumbnailUrl = display_resources.getJSONObject(0).getString("src")
                        // A child is added only after all its fields parse. A bad child ends the
                        // loop, and the parent keeps the children added before it.
                        storyItem.children?.add(childItem)
                    }
                }


            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }
        return storyItem
    }

    /**
     * Searches cookies for a csrftoken value only when csrfToken is null and cookies is not null.
     * The lazy group stops at the first ";", so "a=1; csrftoken=xyz; b=2" gives "xyz", while a
     * token at the very end with no trailing ";" does not match.
     */
    fun parseCsrfToken(csrfToken: String?, cookies: String?) {
        if (csrfToken == null && cookies == null) {}
        else if (csrfToken == null) {
            val tokenPattern =
                Pattern.compile("csrftoken=(.*?);")
            val matcher =
                tokenPattern.matcher(cookies)
            if (matcher.find()) {
                val csrf = matcher.group(1)
            }
        }
    }

    /**
     * Lists a user's highlight reels as LoginSession objects. Each one gets its type, id, cover
     * thumbnail, cropped cover URL and title from edge_highlight_reels.
     */
    fun fetchHighlights(userId: String?): ArrayList<LoginSession> {
        val highlights = ArrayList<LoginSession>()
        try {
            val obj =
                URL(endpoint("https://www.instagram.com/graphql/query/?query_hash=c9100bf9110dd6361671f113dd02e7d6&variables={\"user_id\":\"" + userId + "\",\"include_chaining\":true,\"include_reel\":true,\"include_suggested_users\":false,\"include_logged_out_extras\":false,\"include_highlight_reels\":true,\"include_related_profiles\":false}"))
            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)
            try {
                val jsonArr =
                    JSONObject(response).getJSONObject("data").getJSONObject("user")
                        .getJSONObject("edge_highlight_reels").getJSONArray("edges")
                for (i in 0 until jsonArr.length()) {
                    // This obj shadows the URL val of the same name. The connection has already
                    // been read by this point, so the URL is no longer needed.
                    val obj = jsonArr.getJSONObject(i)
                    val node = obj.getJSONObject("node")
                    val highlight = LoginSession()
                    highlight.storyType =
                        node.getString("__typename")
                    highlight.id = node.getString("id")
                    highlight.thumbnailUrl =
                        node.getJSONObject("cover_media").getString("thumbnail_src")
                    highlight.coverUrl =
                        node.getJSONObject("cover_media_cropped_thumbnail").getString("url")
                    highlight.title = node.getString("title")
                    // A highlight is added only after all five fields parse. A node without
                    // cover_media_cropped_thumbnail ends the list there.
                    highlights.add(highlight)
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }

        return highlights
    }

    /**
     * Fetches the items of one highlight reel by putting highlightId as the only entry of
     * highlight_reel_ids. The items of every returned reel are flattened into one UserInfo list in
     * reply order.
     */
    fun fetchStories(highlightId: String?): ArrayList<UserInfo> {
        val userInfoList = ArrayList<UserInfo>()

        try {
            val obj =
                URL(endpoint("https://www.instagram.com/graphql/query/?query_hash=52a36e788a02a3c612742ed5146f1676&variables={\"reel_ids\":[],\"tag_names\":[],\"location_ids\":[],\"highlight_reel_ids\":[\"" + highlightId + "\"],\"precomposed_overlay\":false,\"show_story_viewer_list\":true,\"story_viewer_fetch_count\":50,\"story_viewer_cursor\":\"\",\"stories_video_dash_manifest\":false}"))
            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)

            try {
                val jsonArr =
                    JSONObject(response).getJSONObject("data").getJSONArray("reels_media")
                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    val items = obj.getJSONArray("items")
                    for (j in 0 until items.length()) {
                        val json = items.getJSONObject(j)

                        val userInfo = UserInfo()
                        userInfo.storyType = json.getString("__typename")
                        userInfo.id = json.getString("id")
                        userInfo.thumbnailUrl = json.getString("display_url")
                        // Both timestamps are copied as the service gives them, with no unit
                        // conversion.
                        userInfo.timestamp = json.getLong("taken_at_timestamp")
                        userInfo.expiringAt = json.getLong("expiring_at_timestamp")
                        userInfo.isVideo = json.getBoolean("is_video")

                        // A video takes the last video_resources entry as mediaUrl and converts
                        // its duration from Double to Float. An image takes the last
                        // display_resources entry. For example, with three resources index 2 is
                        // used, and an empty array asks for index -1, which throws and ends the
                        // parse.
                        if (userInfo.isVideo!!) {
                            val video_resources = json.getJSONArray("video_resources")
                            userInfo.mediaUrl =
                                video_resources.getJSONObject(video_resources.length() - 1)
                                    .getString("src")
                            userInfo.videoDuration = json.getDouble("video_duration").toFloat()
                        } else {
                            val display_resources = json.getJSONArray("display_resources")
                            userInfo.mediaUrl =
                                display_resources.getJSONObject(display_resources.length() - 1)
                                    .getString("src")
                        }

                        userInfoList.add(userInfo)
                    }
                }


            } catch (e: Exception) {
                Crashlytics.logException(e)

                println(e)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }

        return userInfoList
    }

    /**
     * Fetches one user's current reel items from the v1 reel_media API. It returns all images
     * first and then all videos, each group in reply order, and records each video's preview URL
     * against its video URL in videoUrls.
     */
    fun fetchUserReels(userId: String, context: Context?): ArrayList<MediaInfo> {
        val videoList = ArrayList<MediaInfo>()
        val imageList = ArrayList<MediaInfo>()
        val reelMedia = ArrayList<MediaInfo>()
        try {
            val obj =
                URL(endpoint("https://i.instagram.com/api/v1/feed/user/"+ userId  +"/reel_media/"))
            val con = obj.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.setRequestProperty("accept-encoding", "gzip, deflate, br")
            con.setRequestProperty("x-ig-capabilities", "3w==")
            con.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            con.setRequestProperty(
                "User-Agent",
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            )
            con.setRequestProperty("Accept", "*/*")
            con.setRequestProperty("Referer", "https://www.instagram.com/")
            con.setRequestProperty("authority", "i.instagram.com/")
            con.setRequestProperty(
                "Cookie",
                "ds_user_id=" + dsUserId + "; sessionid=" + sessionId + ";"
            )
            val responseCode = con.responseCode
            val response = readResponse(con)

            try {
                // Clearing happens inside the inner try, after the reply was read, so a network
                // failure leaves the previous map in place.
                videoUrls.clear()
                val jsonArr =
                    JSONObject(response).getJSONArray("items")
                for (i in 0 until jsonArr.length()) {
                    val item = jsonArr.getJSONObject(i)
                    // optJSONArray returns null when video_versions is absent, and that is the
                    // only test that sorts an item into the image branch.
                    val videoObject = item.optJSONArray("video_versions")
                    if (videoObject != null) {
                        val imageObj = item.getJSONObject("image_versions2")
                        // Videos pass the first video_versions URL, then the last image candidate,
                        // then 1 where the image branch passes 0, along with video_duration as a
                        // Float and the item and owner ids and names.
                        val mediaInfo = MediaInfo(
                            videoObject.getJSONObject(0).getString("url"),
                            imageObj.getJSONArray("candidates").getJSONObject(imageObj.getJSONArray("candidates").length()-1).getString("url"),
                            null,
                            1,
                            false,
                            item.getDouble("video_duration").toFloat(),
                            item.getLong("pk"),
                            item.getJSONObject("user").getLong("pk"),
                            item.getJSONObject("user").getString("username"),
                            item.getJSONObject("user").getString("full_name")
                        )
                        videoList.add(mediaInfo)
                        // Map the preview image url to its video url
                        videoUrls[imageObj.getJSONArray("candidates").getJSONObject(imageObj.getJSONArray("candidates").length()-1).getString("url")] = videoObject.getJSONObject(0).getString("url")
                   }
                   else {
                        val imageObj = item.getJSONObject("image_versions2")
                        // Images pass the first candidate as both of the first two arguments,
                        // while videos use the last candidate for their preview.
                        val previewMediaUrl = imageObj.getJSONArray("candidates").getJSONObject(0).getString("url")

                        val mediaInfo = MediaInfo(
                            previewMediaUrl,
                            previewMediaUrl,
                            null,
                            0,
                            false,
                            0.0f,
                            item.getLong("pk"),
                            item.getJSONObject("user").getLong("pk"),
                            item.getJSONObject("user").getString("username"),
                            item.getJSONObject("user").getString("full_name")
                        )
                        imageList.add(mediaInfo)
                    }

                }
                // reelMedia is filled only after the loop completes. An exception part-way through
                // returns an empty list, even though imageList, videoList and videoUrls already
                // hold entries.
                reelMedia.clear()
                reelMedia.addAll(imageList)
                reelMedia.addAll(videoList)

            } catch (e: Exception) {
                Crashlytics.logException(e)
                println(e)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)

            println(e)
        }

        return reelMedia
    }

    /**
     * Reads the whole body as text, choosing a decoder from Content-Encoding: gzip, deflate or br,
     * and plain otherwise. Lines are joined with no separator, which is harmless for JSON because
     * raw newlines can only appear there as whitespace between tokens.
     */
    fun readResponse(httpconn: HttpURLConnection): String? {
        // The plain reader is made first and replaced when an encoding matches. Each replacement
        // wraps the same inputStream from the connection.
        var reader = BufferedReader(InputStreamReader(httpconn.inputStream))

        // The comparison is exact and case-sensitive, so a value such as "GZIP" or "gzip, br"
        // falls through to the plain reader.
        if ("gzip" == httpconn.contentEncoding) {
            reader = BufferedReader(InputStreamReader(GZIPInputStream(httpconn.inputStream)))
        } else if ("deflate" == httpconn.contentEncoding) {
            reader = BufferedReader(InputStreamReader(InflaterInputStream(httpconn.inputStream)))
        } else if ("br" == httpconn.contentEncoding) {
            reader = BufferedReader(InputStreamReader(BrotliInputStream(httpconn.inputStream)))
        }

        val `in` = reader
        var decodedString: String
        val sb = StringBuffer()
        while (true) {
            // readLine returns null at end of stream, and the elvis operator turns that into
            // break.
            decodedString = `in`.readLine() ?: break
            sb.append(decodedString)
        }
        // Closing the outermost reader also closes the connection's input stream beneath it.
        `in`.close()
        return sb.toString()
    }

    fun setCookieString(cookieString: String) {
        // Does nothing; requests build their cookie from dsUserId and sessionId.
    }

    /**
     * serviceAddress is read from the service.address system property once, when the companion
     * first loads, and assigning it later changes every endpoint call after that, since each fetch
     * maps its URL at call time. The regex swaps only a leading https scheme plus the www or i
     * host, so a www URL with path /x/?__a=1 becomes serviceAddress followed by /x/?__a=1, and
     * other URLs pass unchanged.
     */
    companion object {
        /**
         * The service's address. Null keeps the real service; the start and the tests point it at
         * the stand-in on this machine, e.g. "http://127.0.0.1:8080".
         */
        var serviceAddress: String? = System.getProperty("service.address")

        /** Maps a URL of the real service onto [serviceAddress], keeping its path and query. */
        fun endpoint(url: String): String =
            serviceAddress?.let { url.replace(Regex("^https://(www|i)\\.instagram\\.com"), it) } ?: url
    }
}
