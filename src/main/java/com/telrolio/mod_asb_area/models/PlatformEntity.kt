package com.telrolio.mod_asb_area.models

import ru.telrolio.core_lib.Model.IdentityObject

/**
 * A platform cached for an account in the local SQLite table PlatformEntity. StoreBase reads and
 * writes the public fields by reflection and creates rows through the no-argument constructor.
 */
class PlatformEntity(
    @JvmField var accountId: String = "",
    @JvmField var id: Int? = null,
    @JvmField var name: String? = null
) : IdentityObject()
