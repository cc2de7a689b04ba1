/*
 * Defines a callback-based mirror of ServiceApi. For each endpoint there, a method here takes the
 * same query map and a ResponseCallBack typed with the payload inside that endpoint's ResultBean.
 * Results arrive through success or fail instead of an Observable, so an implementation has to
 * subscribe to the matching ServiceApi call and unwrap the ResultBean itself. Two names differ:
 * chapterRead matches getChapterRead, and bookShelf matches shelfBook.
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
import com.welsanex.book.bean.User

/**
 * Des：接口管理
 */
interface ServiceInf {

    /**
     * init and appInit deliver InitBean and AgreementBean, matching the init/index and init/txt
     * paths.
     */
    fun init(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<InitBean>)

    fun appInit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<AgreementBean>)

    fun login(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun sendPhoneCode(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun sendPhoneCodeByPass(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun userRegister(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    /**
     * Index, type, data, dir, record, shelf and feedback lists arrive wrapped in BaseBean, as in
     * the ServiceApi return types.
     */
    fun comicIndex(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>)

    fun bookIndex(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>)

    fun bookType(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>)

    fun bookData(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    fun cartoonData(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    fun bookInfo(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>)

    fun cartoonDetails(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>)

    fun bookDir(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Chapter>>)

    fun cartoonChapter(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Chapter>>)

    /**
     * Callbacks typed Any mirror endpoints whose payload Gson decodes as untyped maps, lists or
     * scalars.
     */
    fun bookInit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun bookSource(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun selectStoryRecord(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    fun cartoonRecord(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    /**
     * chapterRead corresponds to ServiceApi.getChapterRead, on the book/read path.
     */
    fun chapterRead(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Chapter>)

    fun cartoonChapterContent(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<ComicBean>)

    fun bookBuy(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun comicBuy(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun getBuyRecord(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    fun saveRead(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>)

    fun delStore(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>)

    /**
     * bookShelf corresponds to ServiceApi.shelfBook, on the cases/book path.
     */
    fun bookShelf(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    fun cartoonShelf(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>)

    fun userInfo(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun shelfAdd(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun shelfDel(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun userPass(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun userBind(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    /**
     * Both code requests deliver EmailKeyDataBean, matching user/pass_code and user/pic_code.
     */
    fun userPassCode(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<EmailKeyDataBean>)

    fun userPicCode(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<EmailKeyDataBean>)

    fun userPassEdit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    fun updateEmail(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun getUserShare(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<InviteFriendBean>)

    fun selectFeedback(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<FeedbackBean>>)

    fun addFeedback(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<FeedbackBean>)

    fun feedbackShow(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<FeedbackBean>)

    fun cartoonType(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>)

    /**
     * cartoonAddhits delivers a User, as its comic/addhits endpoint declares.
     */
    fun cartoonAddhits(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun cartoonStateSubmit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

    /**
     * getUserLogin maps to user/backdd, not user/login.
     */
    fun getUserLogin(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>)

    fun userQuandao(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>)

}
