/*
 * Implements AreaRepository by forwarding each request to the injected RetrofitService and
 * wrapping the answer in a Result. All three methods have the same shape: a successful call yields
 * Result.success with the parsed response, while any Exception thrown by the call is printed and
 * returned as Result.failure instead of being rethrown, so callers branch on the Result rather
 * than catching.
 */
package com.telrolio.mod_asb_area.area

import com.telrolio.mod_asb_area.RetrofitService
import com.telrolio.mod_asb_area.models.Movement
import com.telrolio.mod_asb_area.models.Platform
import com.telrolio.mod_asb_area.models.ReqParams
import com.telrolio.mod_asb_area.models.ReqParamsPlatform
import javax.inject.Inject
import com.telrolio.mod_asb_area.models.Timetable

class NetworkAreaRepository @Inject constructor(
    private val retrofitService: RetrofitService
) : AreaRepository {

    /**
     * Platform lookups take ReqParamsPlatform, while movement and timetable requests share
     * ReqParams.
     */
    override suspend fun getPlatforms(reqParams: ReqParamsPlatform): Result<List<Platform>> {
        return try {
            val response = retrofitService.getPlatform(reqParams)
            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    override suspend fun getMovement(reqParams: ReqParams): Result<List<Movement>> {
        return try {
            val response = retrofitService.getMovement(reqParams)
            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e);
        }
    }

    override suspend fun getTimetable(reqParams: ReqParams): Result<Timetable> {
        return try {
            val response = retrofitService.getTimetable(reqParams)
            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e);
        }
    }
}
