package com.welsanex.book.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welsanex.book.bean.AppParamsBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.InitBean
import com.welsanex.book.bean.User

/**
 * What the app keeps between starts, as Gson JSON in the SharedPreferences "book": the logged-in
 * user, each account's avatar, the init config, the app params, the last read book, the search
 * history, auto-buy per type and the time an ad video was last watched.
 */
object CatchUtils {

    private lateinit var sp: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("book", Context.MODE_PRIVATE)
    }

    private fun <T> get(key: String, type: Class<T>): T? {
        val json = sp.getString(key, null) ?: return null
        return gson.fromJson(json, type)
    }

    private fun put(key: String, value: Any) {
        sp.edit().putString(key, gson.toJson(value)).apply()
    }

    fun login(user: User) {
        put("user", user)
    }

    /** The saved user; one with an empty token when nobody is logged in. */
    fun getUser(): User = get("user", User::class.java) ?: User()

    /**
     * The avatar index (see User.getIconFromPosition) that the account with this id chose; 0 until
     * it chooses one. Kept per account, so logging out and in again keeps it.
     */
    fun getIconFromTel(id: Int): Int = sp.getInt("icon_$id", 0)

    fun setIconFromTel(id: Int, icon: Int) {
        sp.edit().putInt("icon_$id", icon).apply()
    }

    fun setAppConfig(bean: InitBean) {
        put("app_config", bean)
    }

    fun getAppConfig(): InitBean = get("app_config", InitBean::class.java) ?: InitBean()

    /** moduleSite: the tab chosen last, 0 comic and 1 novel. */
    fun setAppParams(moduleSite: Int) {
        val params = AppParamsBean()
        params.moduleSite = moduleSite
        put("app_params", params)
    }

    fun getAppParams(): AppParamsBean = get("app_params", AppParamsBean::class.java) ?: AppParamsBean()

    fun setReadData(book: Book) {
        put("read_data", book)
    }

    /** The book read last; a Book with id 0 when there is none. */
    fun getReadData(): Book = get("read_data", Book::class.java) ?: Book()

    /** Searched keys, the latest first. */
    fun getSearchHistory(): MutableList<String> {
        val json = sp.getString("search_history", null) ?: return ArrayList()
        return gson.fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
    }

    fun addSearchKey(key: String) {
        val list = getSearchHistory()
        list.remove(key)
        list.add(0, key)
        put("search_history", list)
    }

    fun cloneSearch() {
        sp.edit().remove("search_history").apply()
    }

    /** type: "book" or "comic". */
    fun getAutoBuy(type: String): Boolean = sp.getBoolean("auto_buy_$type", false)

    fun updateAutoBuy(type: String, autoBuy: Boolean) {
        sp.edit().putBoolean("auto_buy_$type", autoBuy).apply()
    }

    /** When an ad video was last watched, in epoch seconds; 0 for never. */
    fun getAdTime(): Long = sp.getLong("ad_time", 0L)

    fun lookAdTime(time: Long) {
        sp.edit().putLong("ad_time", time).apply()
    }
}
