/*
 * Pairs a post with every download row whose postId equals the post's uid, as Room loads it.
 */
package com.dalvorix.storysaver.database

import androidx.room.Embedded
import androidx.room.Relation

data class PostWithDownloadsEntity(
    @Embedded val post: PostEntity,
    @Relation(parentColumn = "uid", entityColumn = "postId") val downloads: List<DownloadEntity>
)
