/*
 * Lists locker items, one row per LockerModel. Ticket items show their image, while every other
 * type shows a multiplier panel filled from the item's description, and all rows show the held
 * amount.
 */
package com.branenex.penaltystrike.Adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.ApiGateway.Models.LockerModel
import com.branenex.penaltystrike.R

class LockerListAdapter(private val list: List<LockerModel>)
    : RecyclerView.Adapter<LockerListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int) = position

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.list_locker, parent, false)
    ) {
        private val mImageView: ImageView = itemView.findViewById(R.id.imageView)
        private val mMultiplierContainer: ConstraintLayout = itemView.findViewById(R.id.multiplierContainer)
        private val mMultiply: TextView = itemView.findViewById(R.id.txtMultiply)
        private val mDuration: TextView = itemView.findViewById(R.id.txtDuration)
        private val mAmount: TextView = itemView.findViewById(R.id.txtAmount)

        fun bind(inventory: LockerModel) {
            // The type is compared exactly, so any other spelling or case takes the multiplier
            // branch.
            if(inventory.type == "Ticket") {
                mImageView.visibility = ImageView.VISIBLE
            } else {
                // The description needs at least one semicolon: the part before it is the
                // multiplier and the part after is the duration, e.g. "2x;30m" gives "2x" and
                // "30m"; text after a second semicolon is ignored, and without any semicolon
                // desc[1] throws.
                val desc = inventory.description.split(";")
                mMultiply.text = desc[0]
                mDuration.text = desc[1]

                mMultiplierContainer.visibility = ConstraintLayout.VISIBLE
            }

            // The amount is shown as x followed by its integer value, e.g. 3 becomes "x3".
            mAmount.text = "x${inventory.amount.toInt()}"
        }
    }
}
