/*
 * Shows shop conversion offers as a RecyclerView list, where each row displays what is paid, a
 * convert marker, and every item received. The adapter hands each ShopConvertModel to a
 * ViewHolder, which builds the row's child views at bind time. Tapping a row logs an analytics
 * event and asks for confirmation before calling the shared ShopHelper. The ShopHelper is created
 * once per adapter, and the context must be a ShopActivity.
 */
package com.branenex.penaltystrike.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.ShopItem
import com.branenex.penaltystrike.ApiGateway.Enums.ShopItemFromType
import com.branenex.penaltystrike.ApiGateway.Enums.ShopItemToType
import com.branenex.penaltystrike.ApiGateway.Models.ShopConvertModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.ShopHelper
import com.branenex.penaltystrike.Helpers.UIHelper
import com.branenex.penaltystrike.R
import com.branenex.penaltystrike.ShopActivity

import kotlin.math.roundToInt

class ShopConvertListAdapter(private val list: List<ShopConvertModel>,
                             private val context: Context,
                             topBarFragment: TopBarFragment)
    : RecyclerView.Adapter<ShopConvertListAdapter.ViewHolder>() {

    /**
     * The cast fails if the adapter is created from any context other than ShopActivity.
     */
    private val shopHelper = ShopHelper((context as ShopActivity), topBarFragment)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return ViewHolder(inflater, parent, context, shopHelper)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = list[position]
        // bind only appends child views and never clears them, so holders are kept out of the
        // recycle pool and are not reused for another row.
        holder.setIsRecyclable(false)
        holder.bind(model)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returning the position gives every row its own view type, which also stops a holder from
     * being reused for a different position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(inflater: LayoutInflater,
                     parent: ViewGroup,
                     private val context: Context,
                     private val shopHelper: ShopHelper) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_convert, parent, false)) {
        private val lytItemContainer: LinearLayout = itemView.findViewById(R.id.lytItemContainer)
        private val lytProductContainer: ConstraintLayout = itemView.findViewById(R.id.lytProductContainer)

        /**
         * Builds the row left to right: the source item, then the convert view, then one view per
         * target item in list order.
         */
        fun bind(shopModel: ShopConvertModel) {
            //init views
            val layoutInflater = LayoutInflater.from(context)

            // With no parent given, the root layout params of the inflated item are dropped, and
            // the view takes the container's defaults.
            val viewFrom = layoutInflater.inflate(R.layout.list_product_item, null)
            val imgFrom = viewFrom.findViewById<ImageView>(R.id.imgIcon)
            val lblFrom = viewFrom.findViewById<TextView>(R.id.lblAmount)

            imgFrom.setImageResource(getFromTypeDraw(shopModel.fromType))
            // A fromValue of 2.5 is rounded to 3 and shown as "x3"; a NaN value would throw here.
            lblFrom.text = "x${shopModel.fromValue.roundToInt()}"

            //add the view to the dynamic container
            lytItemContainer.addView(viewFrom)

            //convert view
            val convert = layoutInflater.inflate(R.layout.list_product_convert, null)

            //add convert
            lytItemContainer.addView(convert)

            shopModel.item.forEach {
                //init views
                val viewTo = layoutInflater.inflate(R.layout.list_product_item, null)
                val imgTo = viewTo.findViewById<ImageView>(R.id.imgIcon)
                val lblTo = viewTo.findViewById<TextView>(R.id.lblAmount)

                imgTo.setImageResource(getToTypeDraw(it.type))
                lblTo.text = "x${it.value}"

                //add the view to the dynamic container
                lytItemContainer.addView(viewTo)
            }

            lytProductContainer.setOnClickListener {
                val analytics = FirebaseAnalytics.getInstance(context)
                // fromType is treated as a 1-based index into ShopItem's declaration order, so 1
                // selects the first entry; zero or a value past the end throws.
                val productName = ShopItem.values()[shopModel.fromType -1].value

                analytics.logEvent("ps_click_${productName.trim()}", null)

                //show alert dialog
                UIHelper.showAlertDialog(context, context.getString(R.string.popUpConvertConfirmation, productName), DialogType.YES_NO, {
                    //convert
                    shopHelper.convertInApp(shopModel, productName)
                })
            }
        }

        /**
         * Unknown types map to 0, which leaves the icon without an image.
         */
        private fun getFromTypeDraw(type: Int): Int {
            return when (type) {
                ShopItemFromType.TOURNAMENT_TICKET.value -> R.drawable.icon_shop_ticket
                ShopItemFromType.KICKOFF_COIN.value -> R.drawable.icon_shop_coin
                else -> 0
            }
        }

        private fun getToTypeDraw(type: String): Int {
            // The substring check comes first, so any type containing "Multiplier" gets the
            // multiplier icon before the exact matches are tried; unmatched types return 0.
            return when {
                type.contains("Multiplier") -> R.drawable.icon_multiplier
                type == ShopItemToType.TOURNAMENT_TICKET.value -> R.drawable.icon_shop_ticket
                type == ShopItemToType.KICKOFF_COIN.value -> R.drawable.icon_shop_coin
                type == ShopItemToType.TOURNAMENT_COIN.value -> R.drawable.icon_shop_tournamentcoin
                type == ShopItemToType.LUCKY_DRAW.value -> R.drawable.icon_shop_luckydraw
                else -> 0
            }
        }
    }
}
