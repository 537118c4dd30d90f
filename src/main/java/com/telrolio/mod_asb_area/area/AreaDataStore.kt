package com.telrolio.mod_asb_area.area

import com.telrolio.mod_asb_area.models.Platform

/**
 * Platforms and the selected platform are stored separately for each account id.
 */
interface AreaDataStore {  // интерфейс для работы с переданными параметрами
    // список аэропотов
    suspend fun savePlatforms(platforms: List<Platform>)
    suspend fun getPlatforms(accountId: String): List<Platform>
    // выбранный аэропорт
    fun saveSelectedPlatform(accountId: String, platform: Platform)
    fun getSelectedPlatform(accountId: String): Platform?
}
