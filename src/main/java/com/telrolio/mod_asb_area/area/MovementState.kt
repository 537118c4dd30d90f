/*
 * The three states a movement load can be in. Error carries an optional message text.
 */
package com.telrolio.mod_asb_area.area

import com.telrolio.mod_asb_area.models.Movement

sealed class MovementState {  // состояние загрузки данных (загрузка, успех, ошибка)
    object Loading : MovementState()
    data class Success(val list: List<Movement>) : MovementState()
    data class Error(val error: String?) : MovementState()
}
