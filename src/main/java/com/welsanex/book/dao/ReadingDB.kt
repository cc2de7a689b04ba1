/*
 * Room DAO whose one query reads every local_books row as observable LiveData of BookBean objects.
 */
package com.welsanex.book.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.welsanex.book.bean.BookBean

@Dao
interface ReadingDB {

    @Query("select * from local_books")
    fun getAllCacheBook(): LiveData<MutableList<BookBean>>
}
