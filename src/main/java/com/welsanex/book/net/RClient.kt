/*
 * Holds one lazily built Retrofit client, a cache of service proxies keyed by interface, and a
 * single loading dialog, all as companion state shared across the process. getService builds the
 * client on first use and configures OkHttp with a JSON logger, a network interceptor that logs
 * URLs and a response rewriter. getImpl shows a new CustomDialog and then returns a new
 * ServiceImpl. The dialog stays up until close dismisses it.
 */
package com.welsanex.book.net

import android.content.Context
import android.util.Log
import com.welsanex.book.ui.view.CustomDialog
import com.welsanex.book.utils.JsonUtil
import com.welsanex.book.utils.Logger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import com.google.gson.GsonBuilder
import java.lang.reflect.Modifier
import java.io.IOException
import java.net.Proxy
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class RClient {
    companion object {
        private const val TAG = "okhttp"
        private const val LOG_MAX_LENGTH = 2000
        /**
         * Proxy cache keyed by fully qualified interface name, read and written only inside the
         * synchronized getService.
         */
        private val apiMap: MutableMap<String, Any> = HashMap()
        private var retrofit: Retrofit? = null
        private var customDialog: CustomDialog? = null

        /**
         * This method is not locked itself, but its only caller is getService, whose lock stops
         * two threads from building separate clients.
         */
        private fun getRetrofit(): Retrofit {
            if (retrofit == null) {
                val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                    override fun log(msg: String) {
                        try {

                            // Only lines that look like a JSON object or array are logged, so
                            // headers, URLs and other lines are dropped.
                            if (msg.startsWith("{") && msg.endsWith("}") || msg.startsWith("[") && msg.endsWith(
                                    "]")
                            ) {
                                // JSON under 1000 characters is unicode-decoded and
                                // pretty-printed, while longer bodies are only decoded.
                                if (msg.length < 1000) {
                                    Log.i(
                                        TAG,
                                                JsonUtil.formatJson(JsonUtil.decodeUnicode(msg))
                                    )

                                } else {
                                            Log.i(
                                        TAG,
                                                JsonUtil.decodeUnicode(msg)
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Log.i("okhttp---", msg)
                        }
                    }
                })
                interceptor.level = HttpLoggingInterceptor.Level.BODY
                // Application interceptors run in list order, so this logger sees the body after
                // ResponseDecryptInterceptor has rewritten it. Its network-level copy sees the raw
                // wire body, so JSON replies are logged twice.
                val builder = OkHttpClient.Builder()
                // Connect timeout is 60 s and read and write are 300 s each, and NO_PROXY ignores
                // any system proxy.
                builder.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(300 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(300 * 1000, TimeUnit.MILLISECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .addInterceptor(interceptor)
                    .addInterceptor(ResponseDecryptInterceptor())
                    .addNetworkInterceptor(RequestEncryptInterceptor())
                    .addNetworkInterceptor(interceptor)
                val client = builder.build()
                // The base URL comes from the book.api.url system property, which has a fallback,
                // so the !! cannot fail. Excluding only static fields overrides Gson's default, so
                // transient fields are also mapped.
                retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("book.api.url", "http://books-api.example/apiv1/")!!)
                    .addConverterFactory(GsonConverterFactory.create(GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create()))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(client)
                    .build()
            }
            return retrofit!!
        }

        @Synchronized
        fun <T> getService(clazz: Class<T>): T {
            // The unchecked cast gives null on a cache miss, and a hit returns the same proxy as
            // before.
            var service = apiMap[clazz.name] as T
            if (service == null) {
                service = getRetrofit().create(clazz)
                apiMap[clazz.name] = service as Any
            }
            Log.i("API", service.toString())
            return service
        }

        @Synchronized
        fun getImpl(context: Context, isShowLoading: Boolean = true): ServiceImpl {
            // A dialog that is still showing is dismissed before the new one replaces it, so at
            // most one is tracked.
            if (isShowLoading) {
                if (customDialog != null) {
                    customDialog!!.dismiss()
                }
                customDialog = CustomDialog(context)
                customDialog!!.show()
            }
            return ServiceImpl()
        }

        /**
         * Does nothing when no dialog is tracked, so repeated calls are harmless.
         */
        fun close() {
            if (customDialog != null) {
                customDialog!!.dismiss()
                customDialog = null
            }
        }

        /**
         * Despite its name, this only logs each request URL and forwards the request unchanged.
         */
        class RequestEncryptInterceptor : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                Logger.i("okhttp_req", request.url.toString())
                return chain.proceed(request)
            }

        }

        /**
         * Rewrites successful replies whose body is a JSON object, working around their data
         * member. Non-2xx responses, responses without a body and non-JSON bodies pass through
         * untouched.
         */
        class ResponseDecryptInterceptor : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                var originResponse = chain.proceed(chain.request())
                if (originResponse.isSuccessful) {
                    val responseBody = originResponse.body
                    if (responseBody != null) {
                        val source = responseBody.source()
                        // Buffers the whole body, and reading a clone below leaves the buffer
                        // unconsumed, so an unchanged response stays readable downstream.
                        source.request(Long.MAX_VALUE)
                        val buffer = source.buffer()
                        var charset = Charset.forName("UTF-8")
                        // 获取 ReponseBody 的 contentType 对象，为 null 时赋值一个默认的 UTF-8
                        val contentType = responseBody.contentType()
                        if (contentType != null) {
                            charset = contentType.charset(charset)
                        }
                        val string = buffer.clone().readString(charset)
                        var jsonObject: JSONObject? = null
                        var data = ""
                        // This parse keeps jsonObject set for any JSON object, even when the next
                        // block fails on a missing data key.
                        try {
                            jsonObject = JSONObject(string)
                        } catch (e: Exception) {
                        }
                        try {
                            jsonObject = JSONObject(string)
                            data = jsonObject.getString("data")
                        } catch (ex: Exception) {
                            Logger.i("okhttp", "data 中无数据")
                        }

                        // Example: for {"code":1,"data":"X"}, X goes to decryptDESCBC. If the
                        // result parses as a JSON object O, the body becomes {"code":1,"data":O};
                        // otherwise the original response is kept.
                        if (data!="") {
                            try {
                                val decrypt = ThreeDESUtil.decryptDESCBC(data)
                                jsonObject!!.put("data", JSONObject(decrypt.toString()))
                                originResponse = originResponse.newBuilder()
                                    .body(ResponseBody.create(contentType, jsonObject.toString()))
                                    .build()
                            }catch (e:Exception){

                                Logger.i("RClient","解密异常")
                            }
                        } else {
                            // Reached when data was empty or absent. org.json's put with null
                            // removes the key, so {"code":1,"data":""} becomes {"code":1}.
                            if (jsonObject!=null) {
                                Logger.i("okhttp", "拦截内容：" + string)
                                jsonObject.put("data", null)
                                originResponse = originResponse.newBuilder()
                                    .body(ResponseBody.create(contentType, jsonObject.toString()))
                                    .build()
                            }
                        }
                    }
                }
                return originResponse
            }
        }
    }
}
