/*
 * Keeps a mutable list of LayoutData and shows each entry as a card tinted by LaneColor for its
 * lane, with a type icon loaded through Glide and its position and size as text. Every mutator
 * changes the list first and then sends the matching RecyclerView notification. setData and
 * onItemMove also pass the live list to redrawView so another view can follow the new contents or
 * order. Taps report the adapter position through clickEvent, and touch-down forwards a drag state
 * to mItemTouchHelperCallback once it has been assigned.
 */
package kr.galrirel.viewer.adapter

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Collections
import kr.galrirel.viewer.R
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.databinding.ItemLayoutBinding
import kr.galrirel.viewer.util.LaneColor

class LayoutAdapter() : RecyclerView.Adapter<LayoutAdapter.ViewHolder>() {
    /**
     * While this is null, touching an item starts no drag.
     */
    var mItemTouchHelperCallback: ItemTouchHelperCallback? = null

    val data = ArrayList<LayoutData>()
    /**
     * Receives the adapter's own list rather than a snapshot, so later edits show through it.
     */
    var redrawView: (ArrayList<LayoutData>) -> Unit = {}
    var clickEvent: (Int) -> Unit = {}
    fun addData(d : LayoutData) {
        data.add(d)
        notifyItemInserted(data.size -1)
    }
    fun addData(d : ArrayList<LayoutData>) {
        data.addAll(d)
        // The range starts at the old size, so 3 existing items plus 2 new ones notify positions 3
        // and 4.
        notifyItemRangeInserted(data.size - d.size, d.size)
    }
    fun removeData(d : LayoutData) {
        // Index of the first item equal to d, the one remove(d) takes; -1 if none
        var deleteIndex = -1
        for (i in 0 until data.size) {
            if (d == data[i]) {
                deleteIndex = i
                break
            }
        }
        data.remove(d)
        try { notifyItemRemoved(deleteIndex) }
        catch (e: Exception){}
    }
    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }
    fun removeData(i : Int){
        // An out-of-range index throws in removeAt before any notification, so nothing changes and
        // the error is ignored.
        try {
            data.removeAt(i)
            notifyItemRemoved(i)
        } catch (e: Exception){}
    }
    fun setData(d : ArrayList<LayoutData>) {
        val oldSize = data.size
        data.clear()
        // The removal is announced before the refill, and both ranges start at 0.
        notifyItemRangeRemoved(0, oldSize)
        data.addAll(d)
        notifyItemRangeInserted(0, d.size)
        redrawView(data)
    }
    fun setData(i: Int, d: LayoutData) {
        // If i is out of range, d is appended through addData instead, and redrawView is not
        // called on that path.
        try {
            data[i] = d
            notifyItemChanged(i)
            redrawView(data)
        } catch (e: Exception){ addData(d) }
    }

    inner class ViewHolder(private val binding: ItemLayoutBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                // bindingAdapterPosition can be RecyclerView.NO_POSITION, which is passed on
                // unchanged.
                clickEvent(bindingAdapterPosition)
            }
            // Starts a drag as soon as the item is touched
            binding.root.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN){
                    mItemTouchHelperCallback?.onSelectedChanged(this, ItemTouchHelper.ACTION_STATE_DRAG)
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                false
            }
        }

        fun bind(data: LayoutData) {
            val ctx = binding.root.context
            val color = LaneColor.of(ctx, data.lane)
            binding.clCardView.setBackgroundColor(color)

            val position = "Position(${data.left}, ${data.top})"
            val size = "Size(${data.width}x${data.height})"
            val iconRes = when (data.type) {
                "chan" -> R.drawable.ic_tower_cell
                "life" -> R.drawable.ic_robot
                else -> R.drawable.ic_tower_cell
            }

            binding.clCardView.setBackgroundColor(color)
            binding.tvType.text = data.type
            Glide.with(binding.root).load(iconRes).into(binding.ivType)
            binding.tvPosition.text = position
            binding.tvSize.text = size
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val binding = ItemLayoutBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int { return data.size }
    
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Swaps the two entries so redrawView gets the new order before the RecyclerView is
        // notified.
        Collections.swap(data, fromPosition, toPosition)
        redrawView(data)
        notifyItemMoved(fromPosition, toPosition)
    }
}
