/*
 * Writes a LocalDate as a year-month-day JSON string, the same form that LocalDateDeserializer
 * reads back.
 */
package com.telrolio.mod_asb_area

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class LocalDateSerializer : StdSerializer<LocalDate>(LocalDate::class.java) {  // кастомный сериализатор для LocalDate
    override fun serialize(value: LocalDate?, generator: JsonGenerator, sp: SerializerProvider) {
        // A null date becomes an empty string rather than JSON null, and the deserializer turns
        // that empty string back into null.
        val formattedDate = value?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) ?: ""
        generator.writeString(formattedDate)
    }
}
