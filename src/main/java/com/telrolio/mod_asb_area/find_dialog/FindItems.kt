/*
 * Filters strings by a search query, keeping in order each entry whose words contain every query
 * word, ignoring case.
 */
package com.telrolio.mod_asb_area.find_dialog

import java.util.Locale

object FindItems {

    fun findFromList(list: List<String>, text : String) : List<String> {

            val request = text.lowercase(Locale.getDefault()).split(" ")

            val result = mutableListOf<String>()

            list.forEach{ fromList ->

                val x = fromList.lowercase(Locale.getDefault())
                val unit = x.split(" ")
                // Empty text splits into one empty word, which every entry contains, so all
                // entries pass.
                val correct = request.all {rqs ->
                    unit.any {
                        it.contains(rqs)
                        }
                  }

                if(correct)  result.add(fromList)

            }

        return result
    }
}
