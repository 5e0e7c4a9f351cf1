/*
 * Shows a list of mini games, one row each, with its remaining and maximum chances and an image
 * loaded by Glide. Tapping a row opens MiniGameActivity and hands it the whole model as JSON. The
 * adapter passes its own Context down to every holder, which uses it to format text, load the
 * image and start the activity. The view type equals the position, so each row gets its own holder
 * and no holder is shared between positions.
 */
package com.branenex.penaltystrike.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.google.gson.Gson
import com.branenex.penaltystrike.ApiGateway.Models.MiniGameModel
import com.branenex.penaltystrike.MiniGameActivity
import com.branenex.penaltystrike.R

class MiniGameListAdapter(private val list: List<MiniGameModel>, private val context: Context) : RecyclerView.Adapter<MiniGameListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent, this.context)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(this.list[position])
    }

    override fun getItemCount() : Int {
        return this.list.size
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder (inflater: LayoutInflater, parent: ViewGroup, private val context: Context) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_minigame, parent, false)) {

        private var mChances: TextView
        private var mImage: ImageView
        private var lytContainer: ConstraintLayout

        init {
            mChances = itemView.findViewById(R.id.txtChances)
            mImage = itemView.findViewById(R.id.imgMiniGame)
            lytContainer = itemView.findViewById(R.id.lytContainer)
        }

        fun bind(miniGameModel: MiniGameModel) {

            // Both counts fill the chances format string, remaining first, then maximum.
            mChances.text = context.getString(R.string.chances, miniGameModel.remainingChance, miniGameModel.maxChance)

            // An empty URL skips the image request, so the view keeps whatever the layout gives
            // it.
            if (miniGameModel.imageUrl.isNotEmpty()) {
                Glide.with(context)
                    .load(miniGameModel.imageUrl)
                    .into(DrawableImageViewTarget(this.mImage))
            }

            lytContainer.setOnClickListener {
                // The receiving activity reads the model back from the "data" extra, so the model
                // has to stay serializable by Gson under that key.
                val data = Gson().toJson(miniGameModel)
                val intent = Intent(context, MiniGameActivity::class.java)
                intent.putExtra("data", data)
                context.startActivity(intent)
            }
        }
    }


}
