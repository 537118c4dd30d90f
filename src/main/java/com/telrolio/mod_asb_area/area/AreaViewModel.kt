/*
 * Holds the screen state for a list of platforms and, for the chosen platform, its movement and
 * timetable, each exposed as a read-only StateFlow backed by a private mutable one. Platforms come
 * first from AreaDataStore's cache for the current account and are then refreshed through
 * AreaRepository. Picking a platform by position starts the movement and timetable requests and
 * stores the choice per account. Every request reads account, session and uuid from
 * LocalDataManager when it is built, and each kind of request keeps its own Job so that a new call
 * cancels one still running. Failures set an Error state and can also push a one-off message on
 * errorEvent.
 */
package com.telrolio.mod_asb_area.area

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telrolio.mod_asb_area.models.Platform
import com.telrolio.mod_asb_area.models.ReqParams
import com.telrolio.mod_asb_area.models.ReqParamsPlatform

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import retrofit2.HttpException

import ru.telrolio.jkh_lib.System.LocalDataManager

@HiltViewModel
class AreaViewModel @Inject constructor(private val areaRepository: AreaRepository,
    private val dataStore: AreaDataStore) : ViewModel() {
    /**
     * Starts as Loading so the list view shows progress until loadPlatforms has read the cache.
     */
    private val _platforms = MutableStateFlow<PlatformState>(PlatformState.Loading)
    val platforms: StateFlow<PlatformState> = _platforms.asStateFlow()

    /**
     * Starts as an empty success rather than Loading, since nothing is requested until a platform
     * is selected.
     */
    private val _movement = MutableStateFlow<MovementState>(MovementState.Success(emptyList()))
    val movement: StateFlow<MovementState> = _movement.asStateFlow()

    /**
     * Null means no timetable has been requested yet; changeAccount resets it to null.
     */
    private val _timetable = MutableStateFlow<TimetableState?>(null)
    val timetable: StateFlow<TimetableState?> = _timetable.asStateFlow()

    private val _selectPlatform = MutableStateFlow<Platform?>(null)
    val selectPlatform: StateFlow<Platform?> = _selectPlatform.asStateFlow()

    private val _isLoading: MutableSharedFlow<Boolean> = MutableStateFlow(false)
    val isLoading: SharedFlow<Boolean> = _isLoading.asSharedFlow()

    private val _typeUser = MutableStateFlow<TypeUser?>(null)
    val typeUser: StateFlow<TypeUser?> = _typeUser.asStateFlow()

    /**
     * Has no replay and no buffer, so a message emitted while nothing collects is dropped rather
     * than delivered later.
     */
    private val _errorEvent = MutableSharedFlow<String>()
    val errorEvent = _errorEvent.asSharedFlow()
    /**
     * Each job handle lets the next call of the same kind cancel a request still in flight, so a
     * slow old response cannot overwrite a newer one.
     */
    private var platformJob: Job? = null
    var movementJob: Job? = null
    var timetableJob: Job? = null

    /**
     * loadPlatforms runs asynchronously while the other two finish at once, so
     * loadSelectedPlatform can start the movement and timetable requests from the saved selection
     * before the platform list arrives.
     */
    init {
        loadPlatforms()
        changeUserType()
        loadSelectedPlatform()
    }

    private fun loadPlatforms() {
        _platforms.value = PlatformState.Loading
        platformJob?.cancel()

        platformJob = viewModelScope.launch(Dispatchers.IO) {
            // Show cached platforms first, then refresh them from the server
            val cachePlatform = dataStore.getPlatforms(
                accountId = getAccountId()
            )
            // An empty cache keeps the Loading state rather than showing an empty list.
            _platforms.value = if (cachePlatform.isNotEmpty()) {
                PlatformState.Success(cachePlatform)
            } else {
                PlatformState.Loading
            }

            val res = areaRepository.getPlatforms(
                ReqParamsPlatform(
                    accountId = getAccountId(),
                    session = getSession(),
                    uuid = getUuid()
                )
            )
            res.onSuccess {
                // With a non-empty cache, the stale list stays on screen and only the message is
                // sent; Error replaces the list only when nothing was cached.
                if (it.isNullOrEmpty()) {
                    _errorEvent.emit("Данные не найдены")
                    if (cachePlatform.isEmpty()) {
                        _platforms.value = PlatformState.Error("Данные не найдены")
                    }
                } else {
                    _platforms.value = PlatformState.Success(it)
                    // The cache is written only after a non-empty response, so an empty answer
                    // never wipes it.
                    dataStore.savePlatforms(it)
                }
            }
            res.onFailure { error ->
                when (error) {
                    is HttpException -> {
                        when (error.code()) {
                            502 -> {
                                _errorEvent.emit("Неполадки с сервером. Попробуйте позже")
                                _platforms.value = PlatformState.Error("Неполадки с сервером. Попробуйте позже")
                            }

                            404 -> {
                                _errorEvent.emit("Данные не найдены")
                                _platforms.value = PlatformState.Error("Данные не найдены")
                            }

                            else -> {
                                // The message is the status code followed by the reason phrase,
                                // for example a 500 with the phrase Internal Server Error gives
                                // "500: Internal Server Error".
                                _errorEvent.emit("${error.code()}: ${error.message()}")
                                _platforms.value =
                                    PlatformState.Error("${error.code()}: ${error.message()}")
                            }
                        }
                    }

                    else -> {
                        _errorEvent.emit(error.localizedMessage)
                        if (cachePlatform.isEmpty()) {
                            _platforms.value = PlatformState.Error("Произошла ошибка при загрузке данных")
                        }
                    }
                }
            }
        }
    }

    /**
     * The previous job is cancelled before the null check, so a null platform stops any pending
     * movement request but leaves the last movement state as it was.
     */
    private fun getMovement(platform: Platform?) {
        movementJob?.cancel()
        platform ?: return
        _movement.value = MovementState.Loading

        movementJob = viewModelScope.launch {
            val res = areaRepository.getMovement(
                ReqParams(
                    accountId = getAccountId(),
                    platformId = platform.id?.toString(),
                    session = getSession(),
                    uuid = getUuid()
                )
            )
            res.onSuccess {
                // A null body is shown as an empty list rather than as an error.
                _movement.value = MovementState.Success(it ?: emptyList())
            }
            res.onFailure { error ->
                when (error) {
                    is HttpException -> {
                        when (error.code()) {
                            502 -> {
                                _errorEvent.emit("Неполадки с сервером. Попробуйте позже")
                                _movement.value = MovementState.Error("Неполадки с сервером. Попробуйте позже")
                            }
                            404 -> {
                                _errorEvent.emit("Данные не найдены")
                                _movement.value = MovementState.Error("Данные не найдены")
                            }
                            else -> {
                                _errorEvent.emit("${error.code()}: ${error.message()}")
                                _movement.value =
                                    MovementState.Error("${error.code()}: ${error.message()}")
                            }
                        }
                    }
                    is KotlinNullPointerException -> {
                        _movement.value = MovementState.Error("Данные не найдены")
                    }
                    else -> {
                        _movement.value = MovementState.Error("Произошла ошибка при загрузке данных")
                        _errorEvent.emit(error.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as getMovement for the timetable: cancel first, return on null, then
     * show Loading until the request finishes.
     */
    private fun getTimetable(platform: Platform?) {
        timetableJob?.cancel()

        platform ?: return
        _timetable.value = TimetableState.Loading
        timetableJob = viewModelScope.launch {
            val res = areaRepository.getTimetable(
                ReqParams(
                    accountId = getAccountId(),
                    platformId = platform.id?.toString(),
                    session = getSession(),
                    uuid = getUuid()
                )
            )
            res.onSuccess {
                _timetable.value = TimetableState.Success(it)
            }
            res.onFailure { error ->
                when (error) {
                    is HttpException -> {
                        when (error.code()) {
                            502 -> {
                                _errorEvent.emit("Неполадки с сервером. Попробуйте позже")
                                _timetable.value = TimetableState.Error("Неполадки с сервером. Попробуйте позже")
                            }
                            404 -> {
                                _errorEvent.emit("Данные не найдены")
                                _timetable.value = TimetableState.Error("Данные не найдены")
                            }
                            else -> {
                                _errorEvent.emit("${error.code()}: ${error.message()}")
                                _timetable.value = TimetableState.Error(error.message() ?: "")
                            }
                        }
                    }
                    is KotlinNullPointerException -> {
                        _errorEvent.emit("Данные не найдены")
                        _timetable.value = TimetableState.Error("Данные не найдены")
                    }
                    else -> {
                        // For other failures, only the state is set and no message goes to
                        // errorEvent.
                        _timetable.value = TimetableState.Error(error.message)
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the list is loaded. A position outside the list, say 5 in a three-item
     * list, selects null, which clears the selection and cancels pending requests without saving
     * anything.
     */
    fun selectPlatform(platformPosition: Int) {
        if (_platforms.value is PlatformState.Success) {
            val platforms = (_platforms.value as? PlatformState.Success)?.list
            val sPlatform = platforms?.getOrNull(platformPosition)
            _selectPlatform.value = sPlatform
            getMovement(sPlatform)
            getTimetable(sPlatform)
            sPlatform?.let {
                // The choice is stored per account so that loadSelectedPlatform can restore it on
                // the next start or after an account switch.
                dataStore.saveSelectedPlatform(getAccountId(), it)
            }
        }
    }

    /**
     * Like getSession, getAccountId and getCompanyId, this maps a null or empty value from
     * LocalDataManager to an empty string, so request parameters are never null.
     */
    private fun getUuid(): String {
        return if (LocalDataManager.userUuid == null || LocalDataManager.userUuid == "") {
            ""
        } else {
            LocalDataManager.userUuid
        }
    }

    /**
     * Both user and password must be non-empty. The session is then the md5 of their plain
     * concatenation, so user "a" and password "b" hash the string "ab".
     */
    private fun getSession(): String {
        return if (LocalDataManager.User == null || LocalDataManager.User == ""
            || LocalDataManager.Password == null || LocalDataManager.Password == ""
        ) {
            ""
        } else {
            LocalDataManager.md5(LocalDataManager.User + LocalDataManager.Password)
        }
    }
    private fun getAccountId(): String {
        return if (LocalDataManager.accountId == null || LocalDataManager.accountId == "") {
            ""
        } else {
            LocalDataManager.accountId
        }
    }

    private fun getCompanyId(): String {
        return if (LocalDataManager.CompanyID == null || LocalDataManager.CompanyID == "") {
            ""
        } else {
            LocalDataManager.CompanyID
        }
    }

    /**
     * Clears movement and timetable before restoring the new account's saved selection, so data
     * from the previous account is not shown while the new requests run.
     */
    fun changeAccount(){
        loadPlatforms()
        changeUserType()
        _movement.value = MovementState.Success(emptyList())
        _timetable.value = null
        loadSelectedPlatform()
    }

    /**
     * A null saved selection also clears selectPlatform but starts no requests.
     */
    private fun loadSelectedPlatform() {
        val accountId = getAccountId()
        val lastPlatforms = dataStore.getSelectedPlatform(accountId)
        _selectPlatform.value = lastPlatforms
        lastPlatforms?.let {
            getMovement(lastPlatforms)
            getTimetable(lastPlatforms)
        }
    }

    /**
     * Only these three company ids map to a user type; any other value gives null.
     */
    private fun changeUserType() {
        when (getCompanyId()) {
            "100" -> _typeUser.value = TypeUser.KRSK
            "98" -> _typeUser.value = TypeUser.SEV_FL
            "99" -> _typeUser.value = TypeUser.SEV_UL
            else -> _typeUser.value = null
        }
    }

    /**
     * Uses the current selection; with none selected, the movement and timetable calls only cancel
     * pending jobs.
     */
    fun refresh() {
        loadPlatforms()
        getMovement(_selectPlatform.value)
        getTimetable(_selectPlatform.value)
    }
}
