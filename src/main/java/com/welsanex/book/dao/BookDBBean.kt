/*
 * Room entity for the local_books table, one row per name.
 */
package com.welsanex.book.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_books")
class BookDBBean {

     /**
      * Zero lets Room assign the key on insert.
      */
     @PrimaryKey(autoGenerate = true)
     var uid = 0

     @ColumnInfo(name = "name")
     var name=""
}
