package com.branenex.penaltystrike.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.ApiGateway.Enums.TaskRewardStatus
import com.branenex.penaltystrike.ApiGateway.Models.TaskRewardDetailModel
import com.branenex.penaltystrike.ApiGateway.Models.TaskRewardModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.R
import java.text.SimpleDateFormat
import java.util.Date

class TaskRewardListAdapter(private val list: List<TaskRewardModel>,
                            private val listTask : RecyclerView,
                            private val topBarFragment: TopBarFragment) : RecyclerView.Adapter<TaskRewardListAdapter.ViewHolder>() {
    init {
        // Each new tab list starts with the first tab selected, which bind() highlights.
        currPos = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent, listTask, topBarFragment)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        //generate out listener
        holder.setButtonListener {
            // Receives the tapped position. It has the old tab redrawn without its highlight and
            // stores the new position, so only one tab stays highlighted.
            if (it != currPos) {
                holder.redrawTab(currPos)
                currPos = it
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    /**
     * Each position is its own view type, so a holder is never rebound to another row.
     */
    override fun getItemViewType(position: Int) = position

    class ViewHolder(inflater: LayoutInflater,
                     private val parent: ViewGroup,
                     private val listTask: RecyclerView,
                     private val topBarFragment: TopBarFragment) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_task_tab, parent, false)) {

        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z")
        private val layoutTab = itemView.findViewById<ConstraintLayout>(R.id.lytTab)
        private val mBasisButton: Button = itemView.findViewById(R.id.tabButton)
        private val mNotifOn: ImageButton = itemView.findViewById(R.id.imgNotification)

        private lateinit var basis: TaskRewardModel

        fun bind(basis: TaskRewardModel) {
            //store the basis used by the tab button
            this.basis = basis
            //hide notification
            mNotifOn.visibility = View.GONE
            //set value of basis button
            mBasisButton.text = "${basis.basis}\nRewards"
            //show the notification if any task in the tab can be claimed
            basis.tasks.forEach {
                var show = true
                // Example: a "main" task with no nextClaim always shows the dot. Otherwise the dot
                // shows when nextClaim has passed, or the status is COMPLETED.
                if (basis.basis != "main" || it.nextClaim != null) {
                    // parse throws ParseException if nextClaim does not match the pattern, which
                    // includes a zone.
                    if (it.nextClaim == null || dateFormat.parse(it.nextClaim!!)!!.time > Date(System.currentTimeMillis()).time)
                        show = it.status == TaskRewardStatus.COMPLETED.value
                }

                if (show)
                    mNotifOn.visibility = View.VISIBLE
            }
            //highlight the selected tab (the first by default) and show its tasks; any other tab is plain
            if (adapterPosition == currPos)
                handleOnClick(basis.tasks)
            else
                layoutTab.setBackgroundResource(R.drawable.tab_task)
        }

        fun setButtonListener(updateCurrent : (Int) -> Unit = {}) {
            mBasisButton.setOnClickListener {
                // Taps on the already selected tab do nothing.
                if (adapterPosition != currPos) {
                    updateCurrent(adapterPosition)
                    handleOnClick(basis.tasks)
                }
            }
        }

        fun redrawTab(position: Int) {
            // Redraws the tab at this adapter position, on screen or not; bind() clears its highlight.
            (parent as RecyclerView).adapter!!.notifyItemChanged(position)
        }

        private fun handleOnClick(tasks: MutableList<TaskRewardDetailModel>) {
            layoutTab.setBackgroundResource(R.drawable.tab_task_highlight)
            // Swaps the detail list's adapter for this tab's tasks, with a new layout manager each
            // time.
            listTask.layoutManager = LinearLayoutManager(listTask.context)
            listTask.adapter = TaskRewardDetailListAdapter(tasks, listTask.context, mNotifOn, topBarFragment)
        }
    }

    companion object {
        /**
         * Adapter position of the highlighted tab. It lives in the companion, so every instance of
         * this adapter shares it.
         */
        var currPos = 0
    }
}
