/*
 * Declares three POST endpoints. Each suspend call sends its request object as a Jackson-encoded
 * JSON body and decodes the reply into the returned model.
 */
package com.telrolio.mod_asb_area

import com.telrolio.mod_asb_area.models.Movement
import com.telrolio.mod_asb_area.models.Platform
import com.telrolio.mod_asb_area.models.ReqParams
import com.telrolio.mod_asb_area.models.ReqParamsPlatform
import retrofit2.http.Body
import retrofit2.http.POST
import com.telrolio.mod_asb_area.models.Timetable

interface RetrofitService {

    /**
     * These paths are relative and resolve against the configured base URL, so they must not start
     * with a slash.
     */
    @POST("routemov/asb/timetable")
    suspend fun getTimetable(@Body reqParams: ReqParams): Timetable

    @POST("routemov/asb/movement")
    suspend fun getMovement(@Body reqParams: ReqParams): List<Movement>

    @POST("routemov/asb/platform")
    suspend fun getPlatform(@Body reqParams: ReqParamsPlatform): List<Platform>
}
