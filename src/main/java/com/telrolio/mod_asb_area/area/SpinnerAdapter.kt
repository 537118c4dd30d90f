/*
 * Backs a spinner whose first entry is a label placeholder rather than a Platform. getItem and
 * getCount shift every real item down by one position. As a result, getView shows the label when
 * the placeholder is selected and the platform name otherwise, while getDropDownView draws the
 * placeholder as a header with a flipped icon.
 */
package com.telrolio.mod_asb_area.area

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.telrolio.mod_asb_area.databinding.SpinnerHeaderBinding
import com.telrolio.mod_asb_area.databinding.SpinnerItemDefaultBinding
import com.telrolio.mod_asb_area.models.Platform

class SpinnerAdapter(
    context: Context,
    list: List<Platform>,
    private val labelTextRes: Int
) : ArrayAdapter<Platform>(context, 0, list) {

    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled header view when one is given.
        val binding = convertView?.let { SpinnerHeaderBinding.bind(it) }
            ?: SpinnerHeaderBinding.inflate(layoutInflater, parent, false)
        val view = binding.root
        val text = getItem(position)?.name ?: context.getText(labelTextRes)
        binding.text.text = text
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        if (position == 0) {
            val binding = SpinnerHeaderBinding.inflate(layoutInflater, parent, false)
            binding.run {
                dropdownIcon.rotation = 180f
                text.text = context.getText(labelTextRes)
            }
            binding.root
        } else {
            val binding = SpinnerItemDefaultBinding.inflate(layoutInflater, parent, false)

            binding.run {
                getItem(position)?.let {
                    text.text = it.name
                }
            }
            binding.root
        }

    /**
     * With two platforms, getCount gives 3, position 0 maps to null and position 2 to the second
     * platform.
     */
    override fun getItem(position: Int) = if (position == 0) null else super.getItem(position - 1)

    override fun getCount() = super.getCount() + 1

    /**
     * Clears first, so a new batch replaces the options instead of appending to them.
     */
    override fun addAll(options: Collection<Platform>) {
        super.clear()
        super.addAll(options)
    }
}
