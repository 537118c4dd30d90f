@file:JvmName("AreaModuleKt")

package com.telrolio.mod_asb_area

/**
 * Must end with a slash: Retrofit resolves the relative endpoint paths against it.
 * RetrofitModule reads the base from the string setting area_base_url instead.
 */
const val BASE_URL = "https://api.example/api/v3/" // адрес сервера
