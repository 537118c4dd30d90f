/*
 * Hilt bindings that give a ViewModel the network-backed repository and a store over
 * SharedPreferences and the local database. The dependencies of both come from RetrofitModule.
 */
package com.telrolio.mod_asb_area

import com.telrolio.mod_asb_area.area.AreaDataStore
import com.telrolio.mod_asb_area.area.AreaDataStoreBase
import com.telrolio.mod_asb_area.area.AreaRepository
import com.telrolio.mod_asb_area.area.NetworkAreaRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.scopes.ViewModelScoped

@Module
@InstallIn(ViewModelComponent::class)
abstract class AreaModule {

    @Binds
    @ViewModelScoped
    abstract fun bindAreaRepository(repository: NetworkAreaRepository): AreaRepository

    /**
     * This binding has no scope annotation, so each injection point gets its own
     * AreaDataStoreBase.
     */
    @Binds
    abstract fun bindAreaDataStore(areaDataStore: AreaDataStoreBase) : AreaDataStore
}
