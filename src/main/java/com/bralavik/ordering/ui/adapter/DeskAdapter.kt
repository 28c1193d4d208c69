/*
 * Binds Desk values to tiles in a RecyclerView through ItemDeskBinding views. submitList swaps in
 * the whole new list and redraws everything with notifyDataSetChanged. Each tile's texts and
 * colours come from the desk's busy flag, its open hold id and its status, and a tap passes that
 * desk to onClick.
 */
package com.bralavik.ordering.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.databinding.ItemDeskBinding
import com.bralavik.ordering.model.Desk
import com.bralavik.ordering.ui.Lang
import java.util.Locale

class DeskAdapter(
    private var items: List<Desk>,
    private val prefs: AppPrefs,
    private val onClick: (Desk) -> Unit
) : RecyclerView.Adapter<DeskAdapter.VH>() {

    fun submitList(newItems: List<Desk>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemDeskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    inner class VH(private val binding: ItemDeskBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: Desk) {
            // When deskNo is blank, fall back to the id so the tile is never blank.
            binding.tvDeskNo.text = item.deskNo.ifBlank { item.deskId.toString() }

            // A desk counts as busy if it is flagged busy or has an open hold id. A busy tile
            // shows the amount with two decimals, so 12.5 becomes "€12.50", and shows the open
            // time.
            val busy = item.isBusy || item.currentHoldId != null
            // The empty-desk label appears only when a desk is not busy and its status is not 2.
            binding.tvDeskState.text = if (busy || item.status == 2) "" else Lang.emptyDesk(prefs)
            binding.tvAmount.text = if (busy) {
                "€" + String.format(Locale.US, "%.2f", item.currentTotal)
            } else ""
            binding.tvOpenTime.text = if (busy) item.openTimeText else ""

            // Status 2 is checked before busy, so a busy desk with status 2 takes the status-2
            // colours.
            val bg = when {
                item.status == 2 -> Color.parseColor("#FFF1F1")
                busy -> Color.parseColor("#EEF6FF")
                else -> Color.WHITE
            }
            val strip = when {
                item.status == 2 -> Color.parseColor("#E63946")
                busy -> Color.parseColor("#3A86FF")
                else -> Color.TRANSPARENT
            }
            binding.cardDesk.setCardBackgroundColor(bg)
            binding.viewStatusStrip.setBackgroundColor(strip)

            // The listener is reset on each bind, so a recycled tile reports the desk it currently
            // shows.
            binding.root.setOnClickListener { onClick(item) }
        }
    }
}
