/*
 * Contract for the area network calls. It mirrors RetrofitService, but each method returns a
 * Result, which holds either the response or a failure.
 */
package com.telrolio.mod_asb_area.area

import com.telrolio.mod_asb_area.models.Movement
import com.telrolio.mod_asb_area.models.Platform
import com.telrolio.mod_asb_area.models.ReqParams
import com.telrolio.mod_asb_area.models.ReqParamsPlatform
import com.telrolio.mod_asb_area.models.Timetable

interface AreaRepository {
    suspend fun getTimetable(reqParams: ReqParams): Result<Timetable>
    suspend fun getMovement(reqParams: ReqParams): Result<List<Movement>>
    suspend fun getPlatforms(reqParams: ReqParamsPlatform): Result<List<Platform>>
}
