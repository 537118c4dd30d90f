/*
 * A timetable load is loading, failed with a nullable message, or done with a possibly null
 * timetable.
 */
package com.telrolio.mod_asb_area.area

import com.telrolio.mod_asb_area.models.Timetable

sealed class TimetableState() {

    object Loading : TimetableState()
    data class Error(val error: String?) : TimetableState()
    data class Success(val data: Timetable?) : TimetableState()
}
