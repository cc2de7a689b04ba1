/*
 * Room database, version 1, holding local_books and exposing it through ReadingDB.
 */
package com.welsanex.book.dao

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [BookDBBean::class],
    version = 1)
abstract class BookDB :RoomDatabase() {
     abstract fun bookDao():ReadingDB
}
