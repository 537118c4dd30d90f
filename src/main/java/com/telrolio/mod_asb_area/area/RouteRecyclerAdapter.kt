/*
 * Shows a route as a list of Movement points, hiding the leading line on the first row and the
 * trailing line on the last, with a truck icon where the vehicle is. The adapter renders directly
 * from the mutable list it was given. submitList replaces that list's contents and redraws every
 * row, while setStatusForLastItem stores one text that only the last row displays, so the status
 * and the list can be updated separately.
 */
package com.telrolio.mod_asb_area.area

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telrolio.mod_asb_area.databinding.RecyclerRouteBinding
import com.telrolio.mod_asb_area.models.Movement

class RouteRecyclerAdapter(
    private val items: MutableList<Movement>
) : RecyclerView.Adapter<RouteRecyclerAdapter.RouteViewHolder>() {

    companion object MyDiffUtil : DiffUtil.ItemCallback<Movement>() {
        override fun areItemsTheSame(oldItem: Movement, newItem: Movement) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Movement, newItem: Movement) = oldItem.id == newItem.id
    }

    var clickListener: (View, Movement) -> Unit = { _, _ -> }
    var status: String? = null

    class RouteViewHolder(var binding: RecyclerRouteBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
        val binding =
            RecyclerRouteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RouteViewHolder(binding)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
        val movement = items[position]
        val binding = holder.binding

        binding.pointName.text = movement.name

        // With three items, row 0 hides line1 and row 2 hides line2; a single item hides both.
        if(position == 0) {
            binding.line1.visibility = View.INVISIBLE
        } else {
            binding.line1.visibility = View.VISIBLE
        }

        if (position == itemCount - 1) {
            binding.line2.visibility = View.INVISIBLE
            // A null status hides the time view, so no earlier status text stays.
            if (status != null) {
                binding.time.visibility = View.VISIBLE
                binding.time.text = status
            } else {
                binding.time.visibility = View.GONE
            }
        } else {
            binding.time.visibility = View.GONE
            binding.line2.visibility = View.VISIBLE
        }

        // Only an explicit true shows the truck; any other value shows the point.
        if(movement.carLocate == true) {
            binding.point.visibility = View.INVISIBLE
            binding.truk.visibility = View.VISIBLE
        } else {
            binding.point.visibility = View.VISIBLE
            binding.truk.visibility = View.INVISIBLE
        }
    }

    fun setStatusForLastItem(newStatus: String?) {
        status = newStatus
        // Only the last row reads status, so only that position is redrawn.
        notifyItemChanged(itemCount - 1)
    }

    fun submitList(newItems: List<Movement>) {
        // This mutates the list passed to the constructor in place, so any caller holding that
        // list sees the new contents.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
