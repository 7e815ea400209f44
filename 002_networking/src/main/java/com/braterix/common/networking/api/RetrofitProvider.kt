/*
 * Builds one Retrofit instance, and services from it, over an OkHttp client that adds HTTP Basic
 * credentials to every request and can log traffic. Gson, the client and Retrofit are all lazy:
 * the first access to retrofit or create builds Gson and the client, then Retrofit, reading both
 * configs at that moment. Later calls reuse the same instances.
 */
package com.braterix.common.networking.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider(
    private val networkConfig: NetworkConfig,
    private val authConfig: AuthConfig
) {

    /**
     * Maps snake_case JSON names to camelCase fields, for example card_number to cardNumber.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(networkConfig.connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(networkConfig.readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(networkConfig.writeTimeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(basicAuthInterceptor(authConfig))
            .apply {
                if (networkConfig.enableLogging) {
                    addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BASIC
                    })
                }
            }
            .build()
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(networkConfig.baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
            .build()
    }

    fun <T : Any> create(service: Class<T>): T = retrofit.create(service)


    private fun basicAuthInterceptor(authConfig: AuthConfig) : Interceptor
    {
        // Encoded once, when the client is built, then reused for every request.
        val credentials = Credentials.basic(authConfig.username, authConfig.password)
        return Interceptor { chain ->
            val request = chain.request()
                .newBuilder()
                .header("Authorization", credentials)
                .build()
            chain.proceed(request)
        }
    }
}
