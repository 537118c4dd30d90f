/*
 * Reads a JSON date string in year-month-day form into a LocalDate, and treats a missing or empty
 * value as no date.
 */
package com.telrolio.mod_asb_area

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class LocalDateDeserializer : StdDeserializer<LocalDate>(LocalDate::class.java) {  // кастомный десериализатор для LocalDate
    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): LocalDate? {
        val dateStr = p?.valueAsString ?: return null
        // An empty string maps to null here, and that is what LocalDateSerializer writes for a
        // null date. Text in any other form makes LocalDate.parse throw DateTimeParseException.
        if (dateStr.isEmpty()) return null
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        return LocalDate.parse(dateStr, formatter)
    }
}
