/*
 * Lists multiplier items, each with a use counter that the left and right buttons move between
 * zero and the owned amount. Each change goes to the adapter's callback with the signed duration,
 * the row's new count, the full description and the type. Selection state lives in the companion
 * object, so every adapter instance shares it, and building a new adapter resets it. Once any uses
 * are counted under one label, rows with other labels are locked until the net count returns to
 * zero. After each change the whole list is rebound, so every row picks up the new lock state.
 */
package com.branenex.penaltystrike.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Models.Multiplier
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.R
import com.branenex.penaltystrike.ShopActivity

class MultiplierListAdapter(private val list: List<Multiplier>, private val currentContext: Context, private val updateTotalDuration: (Int, Double, String, String) -> Unit) : RecyclerView.Adapter<MultiplierListAdapter.ViewHolder>() {

    companion object {
        /**
         * Net count of increments minus decrements across all rows; 0.0 means nothing is selected.
         */
        private var totalSelected : Double = 0.0
        /**
         * Label of the row that started the current selection, or empty when none is selected.
         */
        private var selectedMultiplier : String = ""
    }

    init {
        // Selection state is reset for each new list, and survives every rebind and holder
        // created while the list is shown.
        totalSelected = 0.0
        selectedMultiplier = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = this.list[position]

        holder.bind(this.currentContext, data) { duration, description, type ->

            description.apply {

                val baseDescription = this.split(";").get(0)

                // The sign of duration tells an increment from a decrement. Example: the first
                // right tap on a row labelled A moves totalSelected from 0 to 1 and sets
                // selectedMultiplier to A. A left tap then brings the total back to 0, which
                // clears the label.
                totalSelected += if (duration < 0) -(1) else 1
                selectedMultiplier = if (selectedMultiplier.isNotEmpty()) {
                    if (totalSelected == 0.0) "" else selectedMultiplier
                } else baseDescription

                // The amount handed on is this row's own use count.
                updateTotalDuration(duration, holder.txtUseAmount.text.toString().toDouble(), description, type)
                // Rebinding every row is what applies or lifts the half-opacity lock on the other
                // rows.
                notifyDataSetChanged()
            }

        }
    }

    override fun getItemCount() : Int {
        return this.list.size
    }

    /**
     * Each position has its own view type, so holders aren't reused across rows, and a row's
     * counter text survives rebinds because bind never resets it.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_multiplier, parent, false)) {
        private val lytContainer: ConstraintLayout = itemView.findViewById(R.id.lytContainer)
        private val txtMultiply: TextView = itemView.findViewById(R.id.txtMultiply)
        private val txtAmount: TextView = itemView.findViewById(R.id.txtAmount)
        private val txtDuration: TextView = itemView.findViewById(R.id.txtDuration)
        /**
         * Public because the adapter reads the row's current count after each change.
         */
        val txtUseAmount: TextView = itemView.findViewById(R.id.txtUseAmount)
        private val btnLeft: ImageButton = itemView.findViewById(R.id.btnLeft)
        private val btnRight: ImageButton = itemView.findViewById(R.id.btnRight)
        /**
         * Set again on every bind; both button listeners check it before they touch the counter.
         */
        private var isDisabled = false

        fun bind(context: Context, multiplier: Multiplier, updateTotalDuration: (Int, String, String) -> Unit) {

            // description is ';'-separated: multiplier label first, duration second
            val currentDescriptions = multiplier.description.split(";")

            this.txtMultiply.text = currentDescriptions[0]
            this.txtDuration.text = currentDescriptions[1]
            this.txtAmount.text = "x${multiplier.amount.toInt()}"

            // While a label is selected, rows with another label are shown at half opacity and
            // ignore taps. Otherwise the row is shown and answers taps again.
            isDisabled = false
            lytContainer.alpha = 1f
            if (selectedMultiplier.isNotEmpty()) {
                if (selectedMultiplier != currentDescriptions[0]) {
                    isDisabled = true
                    lytContainer.alpha = 0.5f
                }
            }

            btnLeft.setOnClickListener {

                if (!isDisabled) {
                    var currentAmount = txtUseAmount.text.toString().toInt()
                    if (currentAmount - 1 >= 0) {
                        currentAmount--
                        txtUseAmount.text = currentAmount.toString()
                        // The number before "Min" in the second description part is the duration,
                        // so "30Min" gives 30; it is sent negated to undo one use.
                        val currentDuration = currentDescriptions[1].split("Min")[0].toInt()

                        updateTotalDuration(-currentDuration, multiplier.description, multiplier.type)
                    }
                }
            }
            btnRight.setOnClickListener {

                if (!isDisabled) {
                    var currentAmount = txtUseAmount.text.toString().toInt()
                    // The counter can't pass the owned amount: with amount 3 and the counter at 3,
                    // the tap changes nothing.
                    if (currentAmount + 1 <= multiplier.amount) {
                        currentAmount++

                        txtUseAmount.text = currentAmount.toString()
                        val currentDuration = currentDescriptions[1].split("Min")[0].toInt()

                        updateTotalDuration(currentDuration, multiplier.description, multiplier.type)
                    }

                    // This check runs on every enabled right tap; with none owned, it offers a
                    // yes/no dialog whose action opens ShopActivity.
                    if (multiplier.amount <= 0) {
                        UIHelper.showAlertDialog(
                            context,
                            context.getString(R.string.popupNotEnoughMultiplier),
                            DialogType.YES_NO,
                            {
                                context.startActivity(Intent(context, ShopActivity::class.java))
                            }
                        )
                    }
                }
            }
        }
    }


}
