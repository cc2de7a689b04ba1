/*
 * Declares the app's HTTP endpoints for Retrofit. Every method is a GET that sends all its
 * parameters as URL query pairs from the given map, and Gson turns the JSON reply into a
 * ResultBean wrapping the typed payload, delivered as an RxJava Observable. Calls go through the
 * OkHttp client built in RClient, so ResponseDecryptInterceptor has already rewritten each reply's
 * data member before Gson reads it. Paths have no leading slash, so they resolve under the base
 * URL's path.
 */
package com.welsanex.book.net

import com.welsanex.book.bean.AgreementBean
import com.welsanex.book.bean.BaseBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.BookType
import com.welsanex.book.bean.Chapter
import com.welsanex.book.bean.ComicBean
import com.welsanex.book.bean.EmailKeyDataBean
import com.welsanex.book.bean.FeedbackBean
import com.welsanex.book.bean.InitBean
import com.welsanex.book.bean.InviteFriendBean
import com.welsanex.book.bean.ResultBean
import com.welsanex.book.bean.User
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Needed because Kotlin otherwise compiles Map<String, Any> to a wildcard type, which Retrofit
 * rejects for parameters when a proxy method is first called.
 */
@JvmSuppressWildcards
interface ServiceApi {
    /**
     * QueryMap values are sent as their toString form, and a null key or value in the map makes
     * Retrofit throw.
     */
    @GET("init/index")
    fun init(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<InitBean>>

    @GET("init/txt")
    fun appInit(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<AgreementBean>>

    @GET("user/login")
    fun login(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    /**
     * sendPhoneCode, sendPhoneCodeByPass and userRegister share the User payload type with login,
     * so Gson fills only the User fields present in each reply.
     */
    @GET("user/tel_code")
    fun sendPhoneCode(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("user/tel_code/pass")
    fun sendPhoneCodeByPass(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("user/reg")
    fun userRegister(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    /**
     * List endpoints use the generic BaseBean wrapper. Retrofit passes the full nested type to
     * Gson, so BookType or Book elements are built rather than raw maps.
     */
    @GET("comic/index")
    fun comicIndex(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<BookType>>>

    @GET("book/index")
    fun bookIndex(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<BookType>>>

    @GET("book/type")
    fun bookType(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<BookType>>>

    @GET("book/data")
    fun bookData(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    @GET("comic/data")
    fun cartoonData(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    @GET("book/info")
    fun bookInfo(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Book>>

    @GET("comic/info")
    fun cartoonDetails(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Book>>

    @GET("book/dir")
    fun bookDir(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Chapter>>>

    @GET("comic/dir")
    fun cartoonChapter(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Chapter>>>

    /**
     * With Any as the payload type, Gson builds plain maps, lists, strings, doubles or booleans,
     * so callers must inspect the structure themselves.
     */
    @GET("book/init")
    fun bookInit(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("book/source")
    fun bookSource(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("record/book")
    fun selectStoryRecord(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    @GET("record/comic")
    fun cartoonRecord(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    /**
     * ServiceInf names the matching callback method chapterRead.
     */
    @GET("book/read")
    fun getChapterRead(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Chapter>>

    @GET("comic/pic")
    fun cartoonChapterContent(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<ComicBean>>

    @GET("book/buy")
    fun bookBuy(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("comic/buy")
    fun comicBuy(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("buy/index")
    fun getBuyRecord(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    @GET("record/add")
    fun saveRead(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Book>>

    @GET("record/del")
    fun delStore(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Book>>

    /**
     * ServiceInf names the matching callback method bookShelf.
     */
    @GET("cases/book")
    fun shelfBook(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    @GET("cases/comic")
    fun cartoonShelf(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<Book>>>

    @GET("user/index")
    fun userInfo(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("cases/add")
    fun shelfAdd(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("cases/del")
    fun shelfDel(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("user/pass")
    fun userPass(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("user/bind")
    fun userBind(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    /**
     * userPassCode and userPicCode both reply with EmailKeyDataBean.
     */
    @GET("user/pass_code")
    fun userPassCode(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<EmailKeyDataBean>>

    @GET("user/pic_code")
    fun userPicCode(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<EmailKeyDataBean>>

    @GET("user/pass_edit")
    fun userPassEdit(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    @GET("user/email")
    fun updateEmail(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("user/share")
    fun getUserShare(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<InviteFriendBean>>

    @GET("feedback/index")
    fun selectFeedback(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<FeedbackBean>>>

    @GET("feedback/add")
    fun addFeedback(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<FeedbackBean>>

    @GET("feedback/show")
    fun feedbackShow(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<FeedbackBean>>

    @GET("comic/type")
    fun cartoonType(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<BaseBean<BookType>>>

    /**
     * Unlike the other comic endpoints, cartoonAddhits replies with a User payload.
     */
    @GET("comic/addhits")
    fun cartoonAddhits(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("comic/init")
    fun cartoonStateSubmit(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

    /**
     * This path is user/backdd; login above is the method bound to user/login.
     */
    @GET("user/backdd")
    fun getUserLogin(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<User>>

    @GET("user/qiandao")
    fun userQuandao(@QueryMap pMap: Map<String, Any>): Observable<ResultBean<Any>>

}
