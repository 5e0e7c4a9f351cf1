/*
 * Shows shop offers in a RecyclerView, with each row listing a bundle's items and prices and
 * handling a Google Play in-app purchase. Each ViewHolder owns a BillingClient and is its purchase
 * listener. Binding fills the views, connects the client, queries the row's sku details, consumes
 * any purchase still owned for that sku, and sets a throttled click that launches the billing
 * flow. Launched purchases are recorded in a shared-preference list through ShopHelper, and a
 * successful consume marks the matching entry consumed and reports it with purchaseInApp.
 */
package com.branenex.penaltystrike.Adapters

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.branenex.penaltystrike.ApiGateway.Enums.PurchaseListType
import com.branenex.penaltystrike.ApiGateway.Enums.ShopItemToType
import com.branenex.penaltystrike.ApiGateway.Models.PurchaseListModel
import com.branenex.penaltystrike.ApiGateway.Models.ShopPurchaseModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.ShopHelper
import com.branenex.penaltystrike.R
import com.branenex.penaltystrike.ShopActivity
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * The context must be a ShopActivity, because the cast below and the billing launch both depend on
 * it. One ShopHelper is shared by every holder.
 */
class ShopPurchaseListAdapter(private val list: List<ShopPurchaseModel>, private val context: Context, topBarFragment: TopBarFragment) : RecyclerView.Adapter<ShopPurchaseListAdapter.ViewHolder>() {
    private val shopHelper = ShopHelper(context as ShopActivity, topBarFragment)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The currency format follows the device's default locale.
        val currencyFormat = NumberFormat.getCurrencyInstance() as DecimalFormat
        // Currency pattern without the currency sign and the fraction digits
        val pattern = currencyFormat.toPattern().replace("¤", "").replace(".00", "").trim { it <= ' ' }
        // For a pattern "¤#,##0.00" the result is "#,##0", so 1250.75 prints as "1,251". Since
        // each row has its own view type, each row gets its own format.
        return ViewHolder(inflater, parent, context, shopHelper, DecimalFormat(pattern))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    //Get data count
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every position is its own view type, so a holder is never reused for another row. A holder
     * can still be bound again to its own row, so bind first clears the item views and skus.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The holder is the PurchasesUpdatedListener of its own BillingClient, so it receives the
     * results of flows it launches.
     */
    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup, private val context: Context, private val shopHelper: ShopHelper, private val numberFormat: DecimalFormat) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_product, parent, false)), PurchasesUpdatedListener {

        private lateinit var basis: ShopPurchaseModel
        private lateinit var billingClient: BillingClient
        /**
         * This is set in the sku query callback, and checkUnconsumePurchase reads it.
         */
        lateinit var skuDetailList: List<SkuDetails>
        /**
         * This is set only by callGoogleBilling, and onPurchasesUpdated reads it.
         */
        private lateinit var skuDetails: SkuDetails
        private val lytItemContainer = itemView.findViewById<LinearLayout>(R.id.lytItemContainer)
        private val lytProductContainer = itemView.findViewById<ConstraintLayout>(R.id.lytProductContainer)
        private val lblPrice = itemView.findViewById<TextView>(R.id.lblPrice)
        private val lblDiscounted = itemView.findViewById<TextView>(R.id.lblDiscounted)
        private val lblSave = itemView.findViewById<TextView>(R.id.lblSave)
        /**
         * This holds only this row's sku, rebuilt on each bind, so each query asks for one
         * product.
         */
        private var skuList = ArrayList<String>()

        /**
         * The result code is not checked. Every returned purchase is consumed using the bound
         * row's id and the description of the sku last launched from this holder, so a flow must
         * have been launched here first.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?) {
            val id = basis.id
            val desc = skuDetails.description
            if (purchases != null) {
                for (purchase in purchases) {
                    handleConsumePurchase(purchase, id, desc)
                }
            }
        }

        fun bind(basis: ShopPurchaseModel) {

            val layoutInflater = LayoutInflater.from(context)

            lytItemContainer.removeAllViews()
            skuList.clear()
            skuList.add(basis.sku)

            // Each bundle item adds one small view. Types containing "Multiplier" use the layout
            // with multiplier and duration labels.
            for (item in basis.item) {

                if (item.type.contains("Multiplier")) {

                    val view = layoutInflater.inflate(R.layout.list_product_multiplier, null)

                    val imgIcon = view.findViewById<ImageView>(R.id.imgIcon)
                    val lblAmount = view.findViewById<TextView>(R.id.lblAmount)

                    val lblMultiplier = view.findViewById<TextView>(R.id.lblMultiplier)
                    val lblDuration = view.findViewById<TextView>(R.id.lblDuration)

                    // The description must contain a ";". For example, "A;B" shows A as the
                    // multiplier and B as the duration, and a value with no ";" fails on index 1.
                    val splitDesc = item.description.split(";")

                    imgIcon.setImageResource(getToTypeDraw(item.type))
                    lblAmount.text = "x" + item.value
                    lblMultiplier.text = splitDesc[0]
                    lblDuration.text = splitDesc[1]

                    lytItemContainer.addView(view)
                } else {
                    val view = layoutInflater.inflate(R.layout.list_product_item, null)

                    val imgIcon = view.findViewById<ImageView>(R.id.imgIcon)
                    val lblAmount = view.findViewById<TextView>(R.id.lblAmount)

                    imgIcon.setImageResource(getToTypeDraw(item.type))
                    lblAmount.text = "x" + item.value

                    lytItemContainer.addView(view)

                }

            }

            // Only a positive discount shows the original price and the save label, with the
            // discount rounded, so 24.6 shows as "25".
            if (basis.discount > 0) {
                lblSave.visibility = View.VISIBLE
                lblPrice.visibility = View.VISIBLE
                lblSave.text = context.getString(R.string.discountLabel, basis.discount.roundToInt().toString())
                lblPrice.text = context.getString(R.string.shopPrice, numberFormat.format(basis.actualPrice))
            }
            lblDiscounted.text = context.getString(R.string.shopPrice, numberFormat.format(basis.price))
            // The model is stored before billing starts, because the query and purchase callbacks
            // read basis.
            this.basis = basis
            inAppPurchase(basis, lytProductContainer)
        }

        /**
         * The connection is started on every bind, and the details query runs only after setup
         * reports OK. A disconnect is ignored, with no retry.
         */
        private fun inAppPurchase(list: ShopPurchaseModel, lytProductContainer: ConstraintLayout) {

            // A client per row, made at its first bind, with this holder as listener, so purchase
            // updates reach the row that launched the flow.
            if (!this::billingClient.isInitialized)
                billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        inAppDetail(list, lytProductContainer)
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }

        /**
         * The back button is disabled before the asynchronous consume. Nothing in this class
         * enables it again.
         */
        private fun handleConsumePurchase(purchase: Purchase, id: Int, desc: String) {

            ShopActivity.disableBackButton = true

            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

            billingClient.consumeAsync(consumeParams) { responseCode, outToken ->

                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.

                    val arrList = shopHelper.getSharedPrefPurchaseList()
                    // This matches the first stored entry with the sku, which callGoogleBilling
                    // should have added. If there is none, indexOfFirst gives -1 and the indexing
                    // below throws.
                    val position = arrList.indexOfFirst { it.sku == purchase.sku }

                    arrList[position].id = id
                    arrList[position].purchaseToken = purchase.purchaseToken
                    arrList[position].description = desc
                    arrList[position].status = PurchaseListType.CONSUMED

                    shopHelper.updateSharedPrefPurchaseList(arrList)
                    // The stored list is saved before the purchase is reported with the same id,
                    // token and description.
                    shopHelper.purchaseInApp(id, purchase.purchaseToken, desc)

                }
            }


        }

        /**
         * The response code is ignored, and only a non-null list counts. Details are stored first,
         * because checkUnconsumePurchase loops over skuDetailList.
         */
        private fun inAppDetail(list: ShopPurchaseModel, lytProductContainer: ConstraintLayout) {

            val params = SkuDetailsParams.newBuilder()

            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            billingClient.querySkuDetailsAsync(params.build()) { billingResponseCode, skuDetailsList ->
                if (skuDetailsList != null) {

                    skuDetailList = skuDetailsList

                    checkUnconsumePurchase()

                    for (row in skuDetailsList) {

                        if (row.sku == list.sku) {

                            // The click is attached only when the returned details include this
                            // row's sku, so a row without details cannot be clicked.
                            lytProductContainer.setSafeOnClickListener {

                                callGoogleBilling(row)

                            }
                        }
                    }
                }
            }



        }

        /**
         * The analytics event name is "ps_click_" followed by the sku. The flow is launched on the
         * activity, and then a new entry for the sku is appended to the stored list. Each click
         * appends another entry, and a consume updates only the first match.
         */
        internal fun callGoogleBilling(skuDetails: SkuDetails) {

            this.skuDetails = skuDetails

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.logEvent("ps_click_" + skuDetails.sku, null)

            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient.launchBillingFlow(context as ShopActivity, flowParams)

            val arrList = shopHelper.getSharedPrefPurchaseList()
            arrList.add(PurchaseListModel(skuDetails.sku))
            shopHelper.updateSharedPrefPurchaseList(arrList)

        }

        /**
         * This reads the client's cached INAPP purchases synchronously. It consumes those whose
         * sku equals both the row's sku and a queried detail, with the detail's title as
         * description, whereas onPurchasesUpdated passes the description.
         */
        internal fun checkUnconsumePurchase() {
            val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            purchases.purchasesList?.let {
                for (purchase in it) {
                    for (skuDetail in skuDetailList) {

                        if (purchase.sku == basis.sku && purchase.sku == skuDetail.sku) {
                            handleConsumePurchase(purchase, basis.id, skuDetail.title)
                        }

                    }
                }
            }
        }

        /**
         * This wraps the action in a SafeClickListener with the default interval of 1000 ms.
         */
        internal fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
            setOnClickListener(SafeClickListener {
                onSafeClick(it)
            })
        }

        class SafeClickListener(
                private var defaultInterval: Int = 1000,
                private val onSafeClick: (View) -> Unit
        ) : View.OnClickListener {

            /**
             * Starting at 0 lets the first click through.
             */
            private var lastTimeClicked: Long = 0

            override fun onClick(v: View) {
                // elapsedRealtime is monotonic, so clock changes do not affect the throttle. For
                // example, clicks at 5000 and 5600 ms run only the first (a 600 ms gap), and a
                // click at 6100 ms runs (a 1100 ms gap).
                if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
                    return
                }
                lastTimeClicked = SystemClock.elapsedRealtime()
                onSafeClick(v)
            }
        }

        /**
         * The "Multiplier" substring test comes first, so any multiplier type gets one icon. The
         * other types must equal a ShopItemToType value exactly, or the result is 0.
         */
        private fun getToTypeDraw(type: String): Int {
            var resource = 0

            if (type.contains("Multiplier")) {
                resource = R.drawable.icon_multiplier
            } else if (type == ShopItemToType.TOURNAMENT_TICKET.value) {
                resource = R.drawable.icon_shop_ticket
            } else if (type == ShopItemToType.KICKOFF_COIN.value) {
                resource = R.drawable.icon_shop_coin
            } else if (type == ShopItemToType.TOURNAMENT_COIN.value) {
                resource = R.drawable.icon_shop_tournamentcoin
            } else if (type == ShopItemToType.LUCKY_DRAW.value) {
                resource = R.drawable.icon_shop_luckydraw
            }

            return resource
        }
    }
}
