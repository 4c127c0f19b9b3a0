/*
 * Room data-access interface for posts and their download rows. The two lookups return a post
 * together with its downloads, and the inserts and deletes act on one post or on whole lists of
 * downloads.
 */
package com.dalvorix.storysaver.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PostDao {
    // Post Queries
    @Insert
    fun insertPost(user: PostEntity): Long

    @Delete
    fun deletePost(post: PostEntity)
    @Query("SELECT * FROM posts WHERE uid = :uid")
    fun getPostById(uid: Int): PostWithDownloadsEntity
    /**
     * Returns null when no post has that itemId, so a caller can check for an existing post before
     * inserting.
     */
    @Query("SELECT * FROM posts WHERE itemId = :itemId")
    fun getPostByItemId(itemId: String?): PostWithDownloadsEntity?

    @Query("SELECT * FROM posts")
    fun getAllPosts(): List<PostEntity>

    // Downloads

    @Insert
    fun insertDownloads(downloads: List<DownloadEntity>)

    @Insert
    fun insertDownloads(downloads: ArrayList<DownloadEntity>)

    @Delete
    fun deleteDownloads(downloads: List<DownloadEntity>)
}
