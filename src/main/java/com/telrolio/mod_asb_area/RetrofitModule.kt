/*
 * Builds the app-wide networking chain: a Jackson mapper wrapped in a Retrofit converter, an
 * OkHttp client, the Retrofit instance, and the RetrofitService proxy created from it. It also
 * provides the SharedPreferences file that the area store writes to. Hilt passes each provider's
 * result to the next, and every provider is a singleton, so all callers share one instance of
 * each.
 */
package com.telrolio.mod_asb_area

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import java.util.concurrent.TimeUnit

@Module
@InstallIn(SingletonComponent::class)
object RetrofitModule {

    @Singleton
    @Provides
    fun getJacksonFactory(): JacksonConverterFactory {
        val module = JavaTimeModule()
        // Date and time values are written as text rather than numeric timestamps, and zone ids
        // are kept. Incoming offsets are not shifted to the context time zone.
        val mapper = ObjectMapper()
            .findAndRegisterModules()
            // автоматически находит и регистрирует все модули jackson в проекте (в том числе и java time module)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS, false)
            .configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, false)
            .configure(SerializationFeature.WRITE_DATES_WITH_ZONE_ID, true)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .registerModule(module)
        return JacksonConverterFactory.create(mapper)
    }

    @Singleton
    @Provides
    fun getRetrofitClient(@ApplicationContext context: Context, jacksonConverterFactory: JacksonConverterFactory): Retrofit {
        // client() reads the lazy delegate at once, so one client with a 2-minute connect timeout
        // and a 3-minute read timeout is built each time this provider runs.
        val appHttpClient by lazy {
            OkHttpClient()
                .newBuilder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .build()
        }
        return Retrofit.Builder()
            .client(appHttpClient)
            .baseUrl(context.getString(R.string.area_base_url)) // Только базовый URL (настройка, с "/" в конце)
            .addConverterFactory(jacksonConverterFactory)
            .build()
    }

    @Singleton
    @Provides
    fun getRetrofitService(retrofit: Retrofit): RetrofitService {
        return retrofit.create(RetrofitService::class.java)
    }

    @Singleton
    @Provides
    fun sharedPreferences(@ApplicationContext context: Context): SharedPreferences {
        return context.getSharedPreferences("platform", Context.MODE_PRIVATE)
    }
}
