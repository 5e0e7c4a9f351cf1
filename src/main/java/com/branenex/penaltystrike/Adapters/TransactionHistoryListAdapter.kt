/*
 * Fills a list of transaction history rows, each showing a formatted date, a description and an
 * icon picked from the transaction source, and a signed amount colored by its sign. The adapter
 * holds one date formatter and the game mode given at construction and passes both to every row's
 * bind call. Each view holder looks up its four views once when it is created, then refills them
 * on every bind.
 */
package com.branenex.penaltystrike.Adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Enums.TransactionSource
import com.branenex.penaltystrike.ApiGateway.Models.TransactionHistoryModel
import com.branenex.penaltystrike.R
import java.text.SimpleDateFormat
import java.util.Locale

class TransactionHistoryListAdapter(private val list: List<TransactionHistoryModel>, private val mode: Int) : RecyclerView.Adapter<TransactionHistoryListAdapter.ViewHolder>() {

    /**
     * One formatter serves every row and uses a fixed US locale rather than the device default, so
     * the numeric day/month/year and 24-hour pattern comes out the same everywhere.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], dateFormat, mode)
    }

    override fun getItemCount(): Int = list.size

    /**
     * Returning the position gives each row its own view type, so a holder is only reused for a
     * row at the same position.
     */
    override fun getItemViewType(position: Int) = position

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_transaction, parent, false)) {

        private val mDate: TextView = itemView.findViewById(R.id.list_date)
        private val mPoint: TextView = itemView.findViewById(R.id.list_point)
        private val mImg: ImageView = itemView.findViewById(R.id.img)
        private val mDescription: TextView = itemView.findViewById(R.id.list_description)

        fun bind(transaction: TransactionHistoryModel, dateFormat: SimpleDateFormat, mode: Int) {
            mDate.text = dateFormat.format(transaction.dateTime)
            // toInt drops any fractional part of the multiplier, so a multiplier of 2.9 would be
            // described as X2.
            mDescription.text = getDescription(transaction.source, transaction.multiplier.toInt())
            mImg.setImageResource(getImage(transaction.source, mode))
            // Only positive amounts get an explicit plus sign: 50 shows "+50", -20 shows "-20" and
            // 0 shows "0".
            mPoint.text = if (transaction.amount > 0) "+${transaction.amount}" else "${transaction.amount}"
            // Zero is not above 0, so it takes the danger color along with debits.
            val color = if (transaction.amount > 0) R.color.colorSuccess else R.color.colorDanger
            mPoint.setTextColor(ContextCompat.getColor(itemView.context, color))
        }

        private fun getDescription(source: Int, multiplier: Int): String {
            // Sources are checked in this order, and any source code not listed here falls through
            // to the generic rewards text.
            return when {
                source == TransactionSource.CONVERTFROMCOIN.value -> {
                    itemView.resources.getString(R.string.ticketRecharge)
                }
                source == TransactionSource.PURCHASECOIN.value -> {
                    itemView.resources.getString(R.string.coinRecharge)
                }
                source == TransactionSource.CLASSICWINNING.value -> {
                    itemView.resources.getString(R.string.kickOffRewards)
                }
                source == TransactionSource.DEBIT.value -> {
                    itemView.resources.getString(R.string.stake)
                }
                source == TransactionSource.CREDIT.value -> {
                    // A multiplier of 3 gives the returns text followed by " X3"; 1 or less leaves
                    // only a trailing space after the label.
                    val mult = if (multiplier > 1) "X$multiplier" else ""
                    "${itemView.resources.getString(R.string.returns)} $mult"
                }
                else -> {
                    itemView.resources.getString(R.string.rewards)
                }
            }
        }

        /**
         * Mirrors getDescription's order of sources; the mode is only consulted for debit and
         * credit rows.
         */
        private fun getImage(source: Int, mode: Int): Int {
            return when {
                source == TransactionSource.CONVERTFROMCOIN.value -> {
                    R.drawable.convert
                }
                source == TransactionSource.PURCHASECOIN.value -> {
                    R.drawable.shop_trans_icon
                }
                source == TransactionSource.CLASSICWINNING.value -> {
                    R.drawable.kickoff_winner
                }
                source == TransactionSource.DEBIT.value || source == TransactionSource.CREDIT.value -> {
                    // Tournament mode selects the tournament icon for stake and return rows. Every
                    // other mode uses the coin reward icon.
                    if (mode == GameMode.TOURNAMENT.value)
                        R.drawable.coin_tournament_icon
                    else
                        R.drawable.coin_reward
                }
                else -> {
                    // Any source not matched above, including unknown codes, gets this icon.
                    R.drawable.btn_reward
                }
            }
        }
    }
}
