/*
 * Supplies one shared Retrofit instance and SpaceService proxy, both built lazily on first access.
 * The base URL is read from App only at that moment, so later changes to it are not picked up by
 * the cached instance. Requests go through one OkHttp client with fixed timeouts and an
 * interceptor. maskApiKey is also used by upload code to hide keys before URLs reach the logs.
 */
package kr.galrirel.viewer.api

import android.net.Uri

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import kr.galrirel.viewer.App

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitProvider {
    // JSON을 괄호/특수문자 그대로 전송
    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    // URL의 apiKey 마스킹
    internal fun maskApiKey(url: String): String = runCatching {
        val u = Uri.parse(url)
        // A URL without an apiKey parameter is returned as is, because the inline return leaves
        // maskApiKey directly.
        val key = u.getQueryParameter("apiKey") ?: return url
        // For example, a key of "abcdefgh" becomes "abc***fgh", while a key of six or fewer
        // characters becomes only "***".
        val masked = if (key.length > 6) key.take(3) + "***" + key.takeLast(3) else "***"
        // Rebuilding the query keeps every parameter and repeated value in order, and any failure
        // while parsing or building falls back to the original URL through getOrElse.
        u.buildUpon()
            .clearQuery()
            .apply {
                // 기존 쿼리 보존하면서 apiKey만 교체
                u.queryParameterNames.forEach { n ->
                    u.getQueryParameters(n).forEach { v ->
                        appendQueryParameter(n, if (n == "apiKey") masked else v)
                    }
                }
            }
            .build()
            .toString()
    }.getOrElse { url }

    private val logInterceptor = Interceptor { chain ->
        val req = chain.request()
        // 마스킹 결과는 현재 사용하지 않음
        maskApiKey(req.url.toString())
        chain.proceed(req)
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor)
            .build()
    }

    private fun ensureTrailingSlash(base: String): String =
        if (base.endsWith("/")) base else "$base/"

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ensureTrailingSlash(App.getBaseUriDynamic()))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
    }

    val service: SpaceService by lazy {
        retrofit.create(SpaceService::class.java)
    }
}
