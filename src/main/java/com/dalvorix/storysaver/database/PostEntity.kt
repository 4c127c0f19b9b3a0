package com.dalvorix.storysaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * uid defaults to 0, which autoGenerate treats as unset, so Room assigns the key on insert.
 */
@Entity(tableName = "posts")
data class PostEntity(
    val userId: String?,
    val username: String?,
    val fullName: String?,
    val profilePicture: String?,
    val itemId: String?,
    val thumbnailUrl: String?,
    val thumbnailPath: String?,
    val thumbnailFetchId: Int?,
    val text: String?,
    val type: String?,
    @PrimaryKey(autoGenerate = true)
    val uid: Int = 0,
)
