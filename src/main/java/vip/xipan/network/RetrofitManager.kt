package vip.xipan.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import vip.xipan.App
import vip.xipan.utils.SPUtil

/**
 * Retrofit 管理: every request carries the stored login token in the "token" header.
 */
object RetrofitManager {
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("token", SPUtil["token", ""]).build())
        }
        .build()

    private var cached: Pair<String, ApiService>? = null

    // Built once per base URL, so Retrofit's parsed service methods are reused.
    val apiService: ApiService
        get() {
            val url = App.getBaseUrl()
            return cached?.takeIf { it.first == url }?.second ?: create(url).also { cached = url to it }
        }

    @JvmName("apiService")
    fun getApiService() = apiService

    fun create(baseUrl: String): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)
}
