package com.dalvorix.storysaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * postId holds a posts.uid; PostWithDownloadsEntity groups downloads by it.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    var postId: Long?,
    val sourceUrl: String?,
    val sourcePath: String?,
    val type: String?,
    val fetchRequestId: Int?,
    @PrimaryKey(autoGenerate = true)
    val uid: Int = 0,
)
