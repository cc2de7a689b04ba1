/*
 * Room entity for the cache_books table, storing a book id per row.
 */
package com.welsanex.book.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_books")
class Cache_book {

     @PrimaryKey(autoGenerate = true)
     var _id = 0

     @ColumnInfo(name = "book_id")
     var bookId=0

     /**
      * Holds an integer, not text.
      */
     @ColumnInfo(name = "name")
     var name=0
}
