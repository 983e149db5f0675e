/*
 * Declares the HTTP endpoints of the device API as a Retrofit interface, implemented by
 * RetrofitProvider.service. Suspend methods must be called from a coroutine and return
 * Response<String> with the body as raw text. Methods returning Call do nothing until the caller
 * runs execute or enqueue; uploadFilesBody runs execute on its own thread. A test argument left
 * null is omitted from the query. Default apiKey and type values are filled in by Kotlin at each
 * call.
 */
package kr.galrirel.viewer.api

import kr.galrirel.viewer.App

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Paths starting with "/" resolve against the host root and drop any path in the base URL, while
 * "v1/chan", "v1/upload" and "v1/upcheck" are resolved relative to the base URL path. The names
 * list in uploadCheckGet becomes one repeated name parameter per element, so an empty list sends
 * no name at all. downloadFile is streamed rather than buffered, so the caller owns the
 * ResponseBody and must close it. Bodies declared as Any are serialized by Gson with HTML escaping
 * disabled. In uploadFiles, every list part and map entry becomes its own multipart section.
 */
interface SpaceService {

    // 장치  체크 <-> @GET("/v1/info/{deviceId}")
    @GET("/v1/info/{deviceId}")
    suspend fun getInfo(
        @Path("deviceId") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Query("test") test: String? = null
    ): Response<String>

    // 보안 코드 요청
    @GET("/v1/security/{code}")
    suspend fun getSecurity(
        @Path("code") code: String
    ): Response<String>

    // 채널 <-> @GET("v1/chan/{deviceId}/{chanId}")
    @GET("v1/chan/{deviceId}/{chanId}")
    suspend fun getChan(
        @Path("deviceId") deviceId: String,
        @Path("chanId") chanId: String,
        @Query("apiKey") apiKey: String,
        @Query("test") test: String? = null
    ): Response<String>

    // 설정 <-> @GET("/v1/cfg/{deviceId}")
    @GET("/v1/cfg/{deviceId}")
    suspend fun getCfg(
        @Path("deviceId") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Query("test") test: String? = null
    ): Response<String>

    // 커맨드 실행 <-> @GET("/v1/cmd/{deviceId}")
    @GET("/v1/cmd/{deviceId}")
    suspend fun getCmd(
        @Path("deviceId") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Query("test") test: String? = null
    ): Response<String>


    // v1/upload/{deviceID}?apiKey=&type=   (multipart/form-data)
    @Multipart
    @POST("v1/upload/{deviceId}")
    fun uploadFiles(
        @Path("deviceId") deviceId: String,
        @Part files: List<MultipartBody.Part>,
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
        @Query("apiKey") apiKey: String = App.apiKey,
        @Query("type") type: String = "log"
    ): Call<String>

    // 업로드 대기 파일목록 읽기 : /v1/upcheck/{deviceId}?files=""&apiKey=""&type=""
    @GET("v1/upcheck/{deviceId}")
    fun uploadCheck(
        @Path("deviceId") deviceId: String,
        @Query("files") files: String,
        @Query("apiKey") apiKey: String = App.apiKey,
        @Query("type") type: String = "log"
    ): Call<String>

    // 업로드 확인 : /v1/info/file?deviceID=""&apiKey=""&test=""&name=..(파일마다)
    @GET("/v1/info/file")
    suspend fun uploadCheckGet(
        @Query("deviceID") deviceID: String,
        @Query("apiKey") apiKey: String,
        @Query("name") names: List<String>,
        @Query("test") test: String? = null
    ): Response<String>

    // 파일 내용 읽기 : /v1/cus/file/{deviceId} (스트리밍)
    @Streaming // 끝나면 닫아야 함
    @GET("/v1/cus/file/{deviceId}")
    suspend fun downloadFile(
        @Path("deviceId") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Query("test") test: String? = null,
        @Query("mgrID") mgrID: String
    ): Response<ResponseBody>


    // Update Check : /v1/update/{deviceID}?ver=""&apiKey=""&test=""
    @GET("/v1/update/{deviceId}")
    fun updateCheck(
        @Path("deviceId") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Query("ver") ver: String,
        @Query("test") test: String? = null
    ): Call<String>

    // 응답은 raw String으로 받음
    @POST("/v1/rcv") // ★ rcv 엔드포인트
    suspend fun postRcv(
        @Body body: Any // JSON Object(or Map/JSONObject), JSON Array 모두 가능
    ): Response<String>

    // 현재 시각 수신 : /v1/rcv/current/{deviceId}?apiKey=""
    @POST("/v1/rcv/current/{deviceId}")
    suspend fun postRcvCurrent(
        @Path("deviceId") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Body body: Any
    ): Response<String>
}
