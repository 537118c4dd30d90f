/*
 * Keeps one account's platform list in the local database through StoreBase, and its chosen
 * platform as two SharedPreferences strings. The database rows and the preference keys are both
 * tied to an account id, so accounts do not see each other's data.
 */
package com.telrolio.mod_asb_area.area

import android.content.SharedPreferences
import com.telrolio.mod_asb_area.models.Platform
import com.telrolio.mod_asb_area.models.PlatformEntity
import com.telrolio.mod_asb_area.models.toEntity
import com.telrolio.mod_asb_area.models.toModel
import javax.inject.Inject
import ru.telrolio.core_lib.Store.StoreBase
import ru.telrolio.jkh_lib.System.LocalDataManager

class AreaDataStoreBase @Inject constructor(
    private val sharedPreferences: SharedPreferences
) : AreaDataStore {
    // список аэропотов
    override suspend fun savePlatforms(platforms: List<Platform>) { // сохранение списка аэропорта в бд
        // The account comes from LocalDataManager rather than from a parameter. With no account
        // id, the list is dropped and nothing is written.
        val accountId = LocalDataManager.accountId
        if (accountId.isNullOrEmpty()) {
            return
        }
        // The selection string binds its placeholder to the current account id.
        StoreBase.SetListAsync(
            PlatformEntity::class.java,
            arrayListOf(*platforms.map { it.toEntity() }.toTypedArray()),
            " accountId=? ",
            arrayOf(accountId)
        )
    }

    override suspend fun getPlatforms(accountId: String): List<Platform> { // получение списка аэропорта из бд
        if (accountId.isEmpty()) {
            return emptyList()
        }
        // Each returned row is cast to PlatformEntity and converted back to a Platform. An empty
        // account id returns an empty list before this query runs.
        return StoreBase.GetObjectList(
            PlatformEntity::class.java,
            " accountId=? ",
            arrayOf(accountId)
        ).map { (it as PlatformEntity).toModel() }
    }

    // выбранный аэропорт
    override fun saveSelectedPlatform(accountId: String, platform: Platform) { // сохранение в sharedPreferences id выбранного аэропорта
        sharedPreferences.edit().putString("selected_platform_id_$accountId", platform.id.toString()).apply()
        sharedPreferences.edit().putString("selected_platform_name_$accountId", platform.name.toString()).apply()
    }

    override fun getSelectedPlatform(accountId: String): Platform? { // получение из sharedPreference id выбранного аэропорта
        val selectedPlatformIdStr = sharedPreferences.getString("selected_platform_id_$accountId", null)
        val selectedPlatformID = selectedPlatformIdStr?.toIntOrNull()
        val selectedPlatformNameStr = sharedPreferences.getString("selected_platform_name_$accountId", null)
        // A Platform is returned only when both keys exist and the id parses as an Int. For
        // example, a stored id of "abc" yields null.
        return if(selectedPlatformID != null && selectedPlatformNameStr != null) {
            Platform(selectedPlatformID, selectedPlatformNameStr)
        } else {
            null
        }
    }

}
