/*
 * Shows a list of tasks and rewards, each with its own progress bar, reward icons and claim
 * button, and handles claims for both kinds. A tap plays a coin sound and sends the claim through
 * Api; on success the holder stores the returned inventory in State, refreshes the top bar and
 * calls back into the adapter. The adapter then drops a one-off reward, re-sorts after a task
 * claim, or redraws the row, and recomputes the notification badge. Hourly rewards rely on
 * nextClaim timestamps that are parsed and written with one shared formatter, and on a per-holder
 * countdown.
 */
package com.branenex.penaltystrike.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.os.CountDownTimer
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.TaskRewardRewardsType
import com.branenex.penaltystrike.ApiGateway.Enums.TaskRewardStatus
import com.branenex.penaltystrike.ApiGateway.Enums.TaskRewardType
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.ApiGateway.Models.TaskRewardDetailModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.SoundHelper
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * The adapter removes, re-sorts and mutates entries of the passed-in list itself, so the caller's
 * list changes as claims happen; mNotifOn is the badge shown or hidden after each claim.
 */
class TaskRewardDetailListAdapter(
    private val list: MutableList<TaskRewardDetailModel>,
    context: Context,
    private val mNotifOn: ImageButton,
    private val topBarFragment: TopBarFragment
) : RecyclerView.Adapter<TaskRewardDetailListAdapter.ViewHolder>() {
    private val api: Api = Api(context)
    /**
     * One formatter is shared by every holder. Each nextClaim string must match this pattern, both
     * when it is parsed here and when it is written back after an hourly claim.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z")
    private val soundCoin =
        SoundHelper(context, R.raw.coin, context.getString(R.string.sfxPreferences))

    /**
     * Every holder gets the same api, formatter, sound and top bar instances, so nothing is
     * duplicated per row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context),
            parent,
            api,
            dateFormat,
            soundCoin,
            topBarFragment
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The callback looks the task up when it runs, as a row above it may have been removed
        // since this row was bound.
        val task = list[position]
        holder.bind(task) { isMain, isHourly -> handleOnUpdate(list.indexOf(task), isMain, isHourly) }
    }

    override fun getItemCount(): Int = list.size

    /**
     * isMain && !isHourly means a one-off reward was claimed, so its row is dropped. Anything else
     * is re-sorted (tasks) or just redrawn (hourly rewards and summary rows).
     */
    private fun handleOnUpdate(position: Int, isMain: Boolean, isHourly: Boolean) {
        if (isMain && !isHourly) {
            list.removeAt(position)
            this.notifyItemRemoved(position)
        } else {
            // A claimed task gets sequence 4 and the list is sorted by sequence, then id, so it
            // sinks below lower-sequenced rows; for sequences 4,1,2 the order becomes 1,2,4. Many
            // positions can move, so the whole list is redrawn. Summary rows keep their place.
            if (!isMain && list[position].type != TaskRewardType.SUMMARY.value) {
                list[position].sequence = 4
                list.sortWith(compareBy({ it.sequence }, { it.id }))
                this.notifyDataSetChanged()
            } else
                this.notifyItemChanged(position)
        }

        // Show the notification badge while anything is still claimable
        var badgeVisibility = View.GONE
        list.forEach {
            // A row counts as claimable in three cases: a reward (name set, id null) with no
            // nextClaim, a reward whose nextClaim is already past, or any task with status
            // COMPLETED. A nextClaim ten minutes ahead gives a positive difference, so it does not
            // count.
            if ((it.name != null && it.id == null && it.nextClaim == null) || (it.name != null && it.id == null && it.nextClaim != null && dateFormat.parse(
                    it.nextClaim!!
                )!!.time - Date(
                    System.currentTimeMillis()
                ).time < 0) || it.status == TaskRewardStatus.COMPLETED.value
            )
                badgeVisibility = View.VISIBLE
        }
        // The badge stays GONE when nothing matched, which includes an empty list.
        mNotifOn.visibility = badgeVisibility
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView never hands a
     * holder bound to one position to another. A re-sort still puts another task at a position,
     * so bind sets each state it changes both ways.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Each holder inflates its own list_task layout and runs at most one countdown at a time.
     */
    class ViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        private val api: Api,
        private val dateFormat: SimpleDateFormat,
        private val soundCoin: SoundHelper,
        private val topBarFragment: TopBarFragment
    ) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.list_task, parent, false)) {
        private val mDescription: TextView = itemView.findViewById(R.id.txtDescription)
        private val mProgress: TextView = itemView.findViewById(R.id.textView8)
        private val mTextKickOffCoin: TextView = itemView.findViewById(R.id.rewardCoinText)
        private val mTextTournamentTicket: TextView = itemView.findViewById(R.id.rewardTicketText)
        private val mProgressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        private val mClaim: Button = itemView.findViewById(R.id.btnClaim)
        private val mIconKickOffCoin: ConstraintLayout = itemView.findViewById(R.id.rewardCoin)
        private val mIconTournamentTicket: ConstraintLayout =
            itemView.findViewById(R.id.rewardTicket)
        private val mIconTournamentCoin: ConstraintLayout =
            itemView.findViewById(R.id.rewardTournamentCoin)
        private val lytSingleTaskReward: ConstraintLayout =
            itemView.findViewById(R.id.lytSingleTaskReward)
        private val lytInnerContainer: ConstraintLayout =
            itemView.findViewById(R.id.lytInnerContainer)

        /**
         * Taken from the parent in init; used for string lookups and error toasts.
         */
        private lateinit var currentContext: Context
        /**
         * Cancelled before any replacement, so a holder never drives the button from two timers.
         */
        private var countDown: CountDownTimer? = null

        init {
            currentContext = parent.context
        }

        /**
         * Holders are reused, so bind sets every state it changes before branching. The order
         * matters: the default is claimed/disabled, then it is overridden for rewards and
         * completed tasks, and finally for hourly rewards based on nextClaim.
         */
        fun bind(task: TaskRewardDetailModel, update: (Boolean, Boolean) -> Unit) {
            // A countdown left from an earlier bind stops, and the button is clickable again.
            countDown?.cancel()
            mClaim.isClickable = true
            mDescription.text = task.description
            mIconKickOffCoin.visibility = View.GONE
            mIconTournamentTicket.visibility = View.GONE
            mIconTournamentCoin.visibility = View.GONE
            // LightingColorFilter multiplies each channel by black (zero) and then adds 75, so the
            // button becomes flat dark grey. Claimable rows clear this filter below.
            mClaim.background.colorFilter = LightingColorFilter(Color.BLACK, Color.rgb(75, 75, 75))

            if (task.progress != null && task.target != null && task.target!! > 0) {
                // Progress 3 of target 8 gives 37.5, which rounds to 38. A null or zero target
                // hides the bar, which also keeps this division from dividing by zero.
                val percent = (100.0 / task.target!!) * task.progress!!
                mProgressBar.secondaryProgress = percent.roundToInt()
                mProgress.text =
                    currentContext.getString(R.string.taskProgress, task.progress, task.target)
                mProgress.visibility = View.VISIBLE
                mProgressBar.visibility = View.VISIBLE
            } else {
                mProgress.visibility = View.GONE
                mProgressBar.visibility = View.GONE
            }

            // Any row with a nextClaim or status CLAIMED starts as a disabled "Claimed" button.
            // Hourly rewards are re-enabled below if their time has passed.
            if (task.nextClaim != null || task.status == TaskRewardStatus.CLAIMED.value) {
                mClaim.text = currentContext.getString(R.string.buttonClaimed)
                mClaim.isEnabled = false
            } else {
                mClaim.text = currentContext.getString(R.string.buttonClaim)
                mClaim.isEnabled = true
            }

            // Rewards and completed tasks lose the dimming and are enabled. For a reward whose
            // nextClaim is still ahead, the countdown then blocks clicks instead.
            if ((task.name != null && task.id == null) || task.status == TaskRewardStatus.COMPLETED.value) {
                mClaim.background.colorFilter = null
                mClaim.isEnabled = true
            }

            // Both backgrounds are set in each branch because a reused holder may have shown the
            // other kind of row.
            if (task.type != null && task.type == TaskRewardType.SUMMARY.value) {
                lytSingleTaskReward.setBackgroundResource(R.drawable.single_task_summary)
                lytInnerContainer.setBackgroundResource(0)
            } else {
                lytSingleTaskReward.setBackgroundResource(0)
                lytInnerContainer.setBackgroundResource(R.drawable.bg_inner)
            }

            // The ticket type shows the ticket icon; every other type is shown as coins. If two
            // rewards map to the same icon, the last amount wins: coin rewards of 50 then 100 show
            // x100. The tournament coin icon is never shown here.
            for (i in 0 until task.rewards.size) {
                if (task.rewards[i].type == TaskRewardRewardsType.TOURNAMENT_TICKET.value) {
                    mIconTournamentTicket.visibility = View.VISIBLE
                    mTextTournamentTicket.text = "x${task.rewards[i].amount}"
                } else {
                    mIconKickOffCoin.visibility = View.VISIBLE
                    mTextKickOffCoin.text = "x${task.rewards[i].amount}"
                }
            }

            // A nextClaim that doesn't match dateFormat makes parse throw, so bind fails for that
            // row. A nextClaim 90 seconds ahead gives diff 90000 and a countdown starting at
            // 00:01:30.
            if (task.nextClaim != null) {
                val next = dateFormat.parse(task.nextClaim!!)?.time
                val now = Date(System.currentTimeMillis()).time
                if (next == null)
                    throw NullPointerException()
                else if (next <= now) {
                    mClaim.text = currentContext.getString(R.string.buttonClaim)
                    mClaim.background.colorFilter = null
                    mClaim.isEnabled = true
                } else {
                    val diff = next - now
                    countDownTimer(diff)
                }
            }

            // The listener captures the task of this bind and is replaced on every bind. The
            // button is disabled at once so a second tap can't send another request while this one
            // is pending. Rows with a name and no id go to claimReward; all others go to
            // claimTask.
            mClaim.setOnClickListener {
                soundCoin.start(false)
                mClaim.isEnabled = false
                if (task.name != null && task.id == null)
                    claimReward(task, topBarFragment, update)
                else
                    claimTask(task, topBarFragment, update)
            }
        }

        /**
         * Sends the username and the reward name. On success, update(true, isHourly) makes the
         * adapter remove a one-off reward or redraw an hourly one. A one-off reward's button is
         * not re-enabled because its row is removed. On error the button comes back and a toast
         * shows.
         */
        private fun claimReward(
            task: TaskRewardDetailModel,
            topBarFragment: TopBarFragment,
            update: (Boolean, Boolean) -> Unit
        ) {
            api.claimReward(
                UserModel.username,
                task.name
            ).getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Only hourly rewards carry nextClaim. The one-hour wait restarts, and nextClaim
                    // is rewritten in the shared pattern so the badge check and a later bind can
                    // parse it.
                    if (task.nextClaim != null) {
                        countDownTimer(DateUtils.HOUR_IN_MILLIS)
                        task.nextClaim =
                            dateFormat.format(Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS))
                    }
                    update(true, task.nextClaim != null)
                    setTicketAndCoin(response, topBarFragment)
                }

                override fun onError(anError: ANError) {
                    mClaim.isEnabled = true
                    Toast.makeText(
                        currentContext,
                        currentContext.getString(R.string.genericError),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }

        /**
         * Marks the task CLAIMED locally so the rebind caused by update(false, false) shows it as
         * claimed and re-sorts it. Re-enabling here is overridden by that rebind.
         */
        private fun claimTask(
            task: TaskRewardDetailModel,
            topBarFragment: TopBarFragment,
            update: (Boolean, Boolean) -> Unit
        ) {
            api.claimTask(
                UserModel.username,
                task.id
            ).getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    mClaim.isEnabled = true
                    task.status = TaskRewardStatus.CLAIMED.value
                    setTicketAndCoin(response, topBarFragment)
                    update(false, false)
                }

                override fun onError(anError: ANError) {
                    mClaim.isEnabled = true
                    Toast.makeText(
                        currentContext,
                        currentContext.getString(R.string.genericError),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }

        /**
         * Ticks every second until diff runs out. For 3,725,000 ms: hours are 1, minutes 62 − 60 =
         * 2 and seconds 3725 − 3720 = 5, giving "01:02:05".
         */
        private fun countDownTimer(diff: Long) {
            countDown?.cancel()
            countDown = object : CountDownTimer(diff, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    val timeLeftFormatted = java.lang.String.format(
                        "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                        ),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        )
                    )
                    mClaim.background.colorFilter =
                        LightingColorFilter(Color.BLACK, Color.rgb(75, 75, 75))
                    // onFinish undoes the dimming and makes the button clickable and enabled
                    // again.
                    mClaim.isClickable = false
                    mClaim.text = timeLeftFormatted
                }

                override fun onFinish() {
                    mClaim.text = currentContext.getString(R.string.buttonClaim)
                    mClaim.background.colorFilter = null
                    mClaim.isClickable = true
                    mClaim.isEnabled = true
                }
            }.start()
        }

        /**
         * The response must contain an "inventory" object; if it is missing, getJSONObject throws
         * inside onResponse. The parsed inventory replaces State.inventoryModel before the top bar
         * is refreshed.
         */
        private fun setTicketAndCoin(response: JSONObject, topBarFragment: TopBarFragment) {
            val inventory: InventoryModel = Gson().fromJson(
                response.getJSONObject("inventory").toString(),
                InventoryModel::class.java
            )
            State.inventoryModel = inventory
            topBarFragment.updateTopBar()
        }
    }
}
