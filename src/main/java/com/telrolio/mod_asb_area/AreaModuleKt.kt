@file:JvmName("AreaModuleKt")

package com.telrolio.mod_asb_area

/**
 * Must end with a slash: Retrofit resolves the relative endpoint paths against it.
 */
const val BASE_URL = "https://api.example/api/v3/" // адрес сервера
