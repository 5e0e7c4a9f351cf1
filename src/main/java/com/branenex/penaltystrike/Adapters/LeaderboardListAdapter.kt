/*
 * Fills a leaderboard list, one row per LeaderboardModel, with rank, username and coin figures.
 * The adapter keeps the list and a mode value and hands both to ViewHolder.bind for every row.
 * bind highlights the signed-in user's row, swaps the rank number for a medal in the top three,
 * and lays out the points differently for classic (kickoff) mode than for the other mode.
 */
package com.branenex.penaltystrike.Adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Models.LeaderboardModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.R
import kotlin.math.roundToInt

class LeaderboardListAdapter(private val list: List<LeaderboardModel>, private val mode:Int)
    : RecyclerView.Adapter<LeaderboardListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], mode)
    }

    override fun getItemCount() = list.size

    /**
     * One view type per position ties each holder to its own row, so changes like the highlighted
     * background or the hidden kickoff container are not carried over to other entries.
     */
    override fun getItemViewType(position: Int) = position

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.list_leaderboard, parent, false)
    ) {
        private val mRank: TextView = itemView.findViewById(R.id.list_rank)
        private val mUsername: TextView = itemView.findViewById(R.id.list_username)
        private val mPoint: TextView = itemView.findViewById(R.id.list_point)
        private val mMedal: ImageView = itemView.findViewById(R.id.imgMedal)
        private val mCoin: ImageView = itemView.findViewById(R.id.imgCoin)
        private val mPointKickoff: TextView = itemView.findViewById(R.id.listPointKickoff)
        private val mPrizeCoin: ImageView = itemView.findViewById(R.id.imgPrize)
        private val mContainer: LinearLayout = itemView.findViewById(R.id.lytListContainer)
        private val mKickoffContainer: LinearLayout = itemView.findViewById(R.id.lytKickoffContainer)


        fun bind(leaderboard: LeaderboardModel, mode: Int) {
            mUsername.text = leaderboard.username
            mRank.text = leaderboard.ranking.toString()

            // The rank text and the medal are reset here before the top-three check decides which
            // of the two to show.
            mRank.visibility = TextView.VISIBLE
            mMedal.visibility = ImageView.INVISIBLE
            // Rows are matched to the signed-in user by username, using the value held on
            // UserModel.
            if (leaderboard.username == UserModel.username)
                mContainer.setBackgroundResource(R.color.currentUserListBackground)

            if(leaderboard.ranking <= 3) {
                mRank.visibility = TextView.INVISIBLE // Hide
                mMedal.visibility = ImageView.VISIBLE

                // Rank 1 sets no image, so it shows whatever drawable the layout gives imgMedal;
                // ranks 2 and 3 swap in their own.
                if (leaderboard.ranking == 2)
                    mMedal.setImageResource(R.drawable.rank_two)

                if (leaderboard.ranking == 3)
                    mMedal.setImageResource(R.drawable.rank_three)
            }

            if (mode == GameMode.CLASSIC.value) {
                // kickoff mode
                mCoin.visibility = ImageView.GONE
                mKickoffContainer.visibility = LinearLayout.VISIBLE

                mPrizeCoin.visibility = ImageView.VISIBLE

                mPoint.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                // Values are rounded to the nearest whole number with halves going up, so a prize
                // of 12.5 shows as 13.
                mPoint.text = leaderboard.prize.roundToInt().toString()
                mPointKickoff.text = "${ itemView.resources.getString(R.string.winnings)}: ${leaderboard.totalCoinWon.roundToInt()}"
            } else {
                // mine mode
                mKickoffContainer.visibility = LinearLayout.GONE
                mPoint.text = leaderboard.totalCoinWon.roundToInt().toString()
            }
        }
    }
}
