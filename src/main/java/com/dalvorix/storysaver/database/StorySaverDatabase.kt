/*
 * Room database over the users, posts and downloads tables at schema version 4, with one DAO for
 * users and one for posts.
 */
package com.dalvorix.storysaver.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [UserEntity::class, PostEntity::class, DownloadEntity::class], version = 4)
abstract class StorySaverDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun postDao(): PostDao
}
