/*
 * A platform load is either loading, failed with a nullable message, or done with its list.
 */
package com.telrolio.mod_asb_area.area

import com.telrolio.mod_asb_area.models.Platform

sealed class PlatformState {

    object Loading : PlatformState()
    data class Error(val error: String?) : PlatformState()
    data class Success(val list: List<Platform>) : PlatformState()
}
