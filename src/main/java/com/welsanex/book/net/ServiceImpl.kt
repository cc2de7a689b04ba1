/*
 * Each public method follows one path: the caller's map goes through params, the matching
 * ServiceApi call builds an Observable, and request subscribes to it and reports back through the
 * caller's ResponseCallBack. All methods share one api instance, created from RClient when the
 * ServiceImpl is constructed. Callers need not call anything first. The common values are read
 * again on every request, so a login or logout between two calls changes what the next call sends.
 * RClient.close runs after every answer, whether a result or an error, and before the callback.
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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * ServiceInf through ServiceApi: adds the common parameters of RequestBean to each request, runs it on the
 * io thread and answers on the main thread; code SUCCESS hands data to success, any other code msg to fail.
 */
class ServiceImpl : ServiceInf {
    companion object {
        /**
         * Compared with result.code. Only this exact value counts as success; any other code, such
         * as 500, goes to fail.
         */
        const val SUCCESS = 200
    }

    /**
     * The service comes from RClient once per ServiceImpl. Each endpoint method below goes through
     * this same object.
     */
    private val api: ServiceApi = RClient.getService(ServiceApi::class.java)

    /**
     * Starts from a fresh RequestBean map, then copies the caller's entries over it, so a caller
     * key with the same name wins. For example, passing uid = 5 sends 5 instead of the logged-in
     * uid. The caller's map itself is left unchanged.
     */
    private fun params(params: Map<String, Any>): Map<String, Any> {
        val map = HashMap<String, Any>(RequestBean().getMap())
        map.putAll(params)
        return map
    }

    private fun <T> request(observable: Observable<ResultBean<T>>, callBack: ResponseCallBack<T>) {
        // subscribeOn puts the network call on the io scheduler, and observeOn moves both lambdas
        // to the main thread, so callbacks may touch views directly. Each subscription answers its
        // callback exactly once, through either success or fail.
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                RClient.close()
                if (result.code == SUCCESS) {
                    // result.data is handed over exactly as parsed; this method makes no null or
                    // empty check.
                    callBack.success(result.data)
                } else {
                    // A server-side refusal: the callback gets the server's msg text, not the
                    // code.
                    callBack.fail(result.msg)
                }
            }, { e ->
                RClient.close()
                // A transport or parsing error. Throwable.message is nullable, so fail can receive
                // null for an exception created without a message.
                callBack.fail(e.message)
            })
    }

    override fun init(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<InitBean>) {
        // Every override below has this same shape. Only the ServiceApi method and the bean type
        // in the callback differ.
        request(api.init(params(params)), mResponseCallBack)
    }

    override fun appInit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<AgreementBean>) {
        request(api.appInit(params(params)), mResponseCallBack)
    }

    override fun login(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.login(params(params)), mResponseCallBack)
    }

    override fun sendPhoneCode(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.sendPhoneCode(params(params)), mResponseCallBack)
    }

    override fun sendPhoneCodeByPass(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        // Like sendPhoneCode, this answers with a User bean rather than a dedicated code bean.
        request(api.sendPhoneCodeByPass(params(params)), mResponseCallBack)
    }

    override fun userRegister(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.userRegister(params(params)), mResponseCallBack)
    }

    override fun comicIndex(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>) {
        request(api.comicIndex(params(params)), mResponseCallBack)
    }

    override fun bookIndex(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>) {
        request(api.bookIndex(params(params)), mResponseCallBack)
    }

    override fun bookType(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>) {
        request(api.bookType(params(params)), mResponseCallBack)
    }

    override fun bookData(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        request(api.bookData(params(params)), mResponseCallBack)
    }

    override fun cartoonData(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        request(api.cartoonData(params(params)), mResponseCallBack)
    }

    override fun bookInfo(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>) {
        request(api.bookInfo(params(params)), mResponseCallBack)
    }

    override fun cartoonDetails(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>) {
        request(api.cartoonDetails(params(params)), mResponseCallBack)
    }

    override fun bookDir(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Chapter>>) {
        request(api.bookDir(params(params)), mResponseCallBack)
    }

    override fun cartoonChapter(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Chapter>>) {
        request(api.cartoonChapter(params(params)), mResponseCallBack)
    }

    override fun bookInit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        // A ResponseCallBack<Any> receives the parsed data with no typed bean. This is the same
        // for bookSource, bookBuy, comicBuy, shelfAdd, shelfDel, userPassEdit, cartoonStateSubmit
        // and userQuandao.
        request(api.bookInit(params(params)), mResponseCallBack)
    }

    override fun bookSource(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.bookSource(params(params)), mResponseCallBack)
    }

    override fun selectStoryRecord(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        request(api.selectStoryRecord(params(params)), mResponseCallBack)
    }

    override fun cartoonRecord(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        request(api.cartoonRecord(params(params)), mResponseCallBack)
    }

    override fun chapterRead(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Chapter>) {
        // The ServiceInf name and the ServiceApi name differ here: chapterRead calls
        // getChapterRead.
        request(api.getChapterRead(params(params)), mResponseCallBack)
    }

    override fun cartoonChapterContent(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<ComicBean>) {
        request(api.cartoonChapterContent(params(params)), mResponseCallBack)
    }

    override fun bookBuy(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        // Novels and comics have separate buy endpoints, bookBuy and comicBuy. Both go through the
        // same request handling.
        request(api.bookBuy(params(params)), mResponseCallBack)
    }

    override fun comicBuy(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.comicBuy(params(params)), mResponseCallBack)
    }

    override fun getBuyRecord(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        request(api.getBuyRecord(params(params)), mResponseCallBack)
    }

    override fun saveRead(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>) {
        request(api.saveRead(params(params)), mResponseCallBack)
    }

    override fun delStore(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Book>) {
        request(api.delStore(params(params)), mResponseCallBack)
    }

    override fun bookShelf(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        // The names differ here too: bookShelf calls shelfBook.
        request(api.shelfBook(params(params)), mResponseCallBack)
    }

    override fun cartoonShelf(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<Book>>) {
        request(api.cartoonShelf(params(params)), mResponseCallBack)
    }

    override fun userInfo(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.userInfo(params(params)), mResponseCallBack)
    }

    override fun shelfAdd(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.shelfAdd(params(params)), mResponseCallBack)
    }

    override fun shelfDel(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.shelfDel(params(params)), mResponseCallBack)
    }

    override fun userPass(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.userPass(params(params)), mResponseCallBack)
    }

    override fun userBind(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.userBind(params(params)), mResponseCallBack)
    }

    override fun userPassCode(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<EmailKeyDataBean>) {
        // userPassCode and userPicCode both answer with an EmailKeyDataBean.
        request(api.userPassCode(params(params)), mResponseCallBack)
    }

    override fun userPicCode(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<EmailKeyDataBean>) {
        request(api.userPicCode(params(params)), mResponseCallBack)
    }

    override fun userPassEdit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.userPassEdit(params(params)), mResponseCallBack)
    }

    override fun updateEmail(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.updateEmail(params(params)), mResponseCallBack)
    }

    override fun getUserShare(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<InviteFriendBean>) {
        request(api.getUserShare(params(params)), mResponseCallBack)
    }

    override fun selectFeedback(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<FeedbackBean>>) {
        request(api.selectFeedback(params(params)), mResponseCallBack)
    }

    override fun addFeedback(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<FeedbackBean>) {
        request(api.addFeedback(params(params)), mResponseCallBack)
    }

    override fun feedbackShow(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<FeedbackBean>) {
        request(api.feedbackShow(params(params)), mResponseCallBack)
    }

    override fun cartoonType(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<BaseBean<BookType>>) {
        request(api.cartoonType(params(params)), mResponseCallBack)
    }

    override fun cartoonAddhits(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        // Even though this call records hits, the answer is parsed as a User bean.
        request(api.cartoonAddhits(params(params)), mResponseCallBack)
    }

    override fun cartoonStateSubmit(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.cartoonStateSubmit(params(params)), mResponseCallBack)
    }

    override fun getUserLogin(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<User>) {
        request(api.getUserLogin(params(params)), mResponseCallBack)
    }

    override fun userQuandao(params: Map<String, Any>, mResponseCallBack: ResponseCallBack<Any>) {
        request(api.userQuandao(params(params)), mResponseCallBack)
    }
}
