package com.welsanex.book.dao

import androidx.room.Database
import androidx.room.RoomDatabase
import com.welsanex.book.bean.BookBean

@Database(
    entities = [BookBean::class, ReadingDB::class, ],
    version = 1)
abstract class BookDB :RoomDatabase() {
     abstract fun bookDao():ReadingDB
}
