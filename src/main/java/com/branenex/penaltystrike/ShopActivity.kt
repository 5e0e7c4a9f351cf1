/*
 * Shows the in-game shop screen. On creation it sets up a fullscreen portrait window, attaches the
 * top bar fragment, and calls ShopHelper.purchaseInApp for each stored purchase whose status is
 * CONSUMED. It then requests the shop list for UserModel.username. When the response arrives it
 * hides the progress bar, starts the image carousel, and for each recognised key turns the JSON
 * array into a RecyclerView adapter and reveals that section. A failed request shows a generic
 * error toast and closes the screen, and the shared disableBackButton flag blocks both the
 * on-screen and system back actions while it is true.
 */
package com.branenex.penaltystrike

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.content.pm.ActivityInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.branenex.penaltystrike.Adapters.ShopConvertListAdapter
import com.branenex.penaltystrike.Adapters.ShopPurchaseListAdapter
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.PurchaseListType
import com.branenex.penaltystrike.ApiGateway.Models.ShopConvertModel
import com.branenex.penaltystrike.ApiGateway.Models.ShopPurchaseModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.Helpers.MaintenanceHelper
import com.branenex.penaltystrike.Helpers.ShopHelper
import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ImageListener

import org.json.JSONObject

class ShopActivity : AppCompatActivity() {

    /** ******************************************** Init ******************************************** **/

    companion object {
        /**
         * Read by both the btnBack listener and onBackPressed, so while it is true neither closes
         * the screen. As companion state it is shared by every ShopActivity instance, and nothing
         * in this class ever sets it.
         */
        var disableBackButton = false
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var topBarFragment: TopBarFragment
    /**
     * Built during field initialisation with this, before onCreate runs, and used here only for
     * the getShopList request.
     */
    private val api = Api(this)
    private lateinit var maintenanceHelper: MaintenanceHelper
    private lateinit var shopHelper: ShopHelper

    /**
     * Each section container is made visible only when its key appears in the shop response.
     * Sections whose keys are missing keep the visibility set in the layout.
     */
    private lateinit var lytConvert: LinearLayout
    private lateinit var lytBundle: LinearLayout
    private lateinit var lytCoin: LinearLayout
    private lateinit var lytTicket: LinearLayout
    private lateinit var lytMultiplier: LinearLayout

    /** ******************************************** Main Methods ******************************************** **/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_shop)

        maintenanceHelper = MaintenanceHelper(this)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        lytConvert = findViewById(R.id.lytConvert)
        lytBundle = findViewById(R.id.lytBundle)
        lytCoin = findViewById(R.id.lytCoin)
        lytTicket = findViewById(R.id.lytTicket)
        lytMultiplier = findViewById(R.id.lytMultiplier)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        topBarFragment = TopBarFragment.newInstance()
        // The fragment instance is kept in a field because ShopHelper and every list adapter
        // receive this same object.
        supportFragmentManager.beginTransaction().replace(R.id.topBarContainer, topBarFragment)
            .commit()

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {

            if (!disableBackButton) {
                finish()
            }

        }

        // Created only after topBarFragment exists, since the helper is constructed with it.
        shopHelper = ShopHelper(this, topBarFragment)

        // Consume purchase if needed

        for (purchase in shopHelper.getSharedPrefPurchaseList()) {

            // Only entries with status CONSUMED are passed on, with their id, token and
            // description, and other statuses are skipped. This runs before the shop list is
            // requested, so it does not wait on the response.
            if (purchase.status == PurchaseListType.CONSUMED) {

                shopHelper.purchaseInApp(
                    purchase.id, purchase.purchaseToken, purchase.description
                )

            }
        }

        /** Get Shop List */

        api.getShopList(UserModel.username).getAsJSONObject(object : JSONObjectRequestListener {

            // Called on success. The response is force-unwrapped, so a null body throws here
            // instead of reaching onError.
            override fun onResponse(response: JSONObject?) {

                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                showCarousel()

                // JSONObject.names() returns null for an object with no keys, so an empty response
                // object throws at this point.
                val names = response!!.names()!!

                // Keys are handled in the order the object yields them. For example,
                // {"coin":[...],"ticket":[...]} fills listCoin and listTicket and shows only
                // lytCoin and lytTicket.
                for (index in 0 until names.length()) {

                    val key = names.get(index)

                    // Any key other than the five handled below matches no branch and is silently
                    // ignored.
                    when (key.toString()) {

                        "convert" -> {
                            // Only the convert section uses ShopConvertModel and
                            // ShopConvertListAdapter, while the other four share ShopPurchaseModel
                            // and ShopPurchaseListAdapter. getJSONArray throws if the value under
                            // the key is not an array.
                            val shopConvertList = Gson().fromJson(
                                response.getJSONArray(key.toString()).toString(),
                                Array<ShopConvertModel>::class.java
                            ).asList()

                            // Inside apply, context is the RecyclerView's own context, which is
                            // what the adapter receives.
                            findViewById<RecyclerView>(R.id.listConvert).apply {
                                layoutManager = LinearLayoutManager(context)
                                adapter = ShopConvertListAdapter(
                                    shopConvertList,
                                    context,
                                    topBarFragment
                                )
                            }

                            lytConvert.visibility = View.VISIBLE
                        }

                        "bundle" -> {
                            // Bundle, coin, ticket and multiplier all follow this same pattern.
                            // Only the RecyclerView and section layout IDs differ.
                            val shopPurchaseList = Gson().fromJson(
                                response.getJSONArray(key.toString()).toString(),
                                Array<ShopPurchaseModel>::class.java
                            ).asList()

                            findViewById<RecyclerView>(R.id.listBundle).apply {
                                layoutManager = LinearLayoutManager(context)
                                adapter = ShopPurchaseListAdapter(
                                    shopPurchaseList,
                                    context,
                                    topBarFragment
                                )
                            }

                            lytBundle.visibility = View.VISIBLE
                        }

                        "coin" -> {
                            val shopPurchaseList = Gson().fromJson(
                                response.getJSONArray(key.toString()).toString(),
                                Array<ShopPurchaseModel>::class.java
                            ).asList()

                            findViewById<RecyclerView>(R.id.listCoin).apply {
                                layoutManager = LinearLayoutManager(context)
                                adapter = ShopPurchaseListAdapter(
                                    shopPurchaseList,
                                    context,
                                    topBarFragment
                                )
                            }

                            lytCoin.visibility = View.VISIBLE
                        }

                        "ticket" -> {
                            val shopPurchaseList = Gson().fromJson(
                                response.getJSONArray(key.toString()).toString(),
                                Array<ShopPurchaseModel>::class.java
                            ).asList()

                            findViewById<RecyclerView>(R.id.listTicket).apply {
                                layoutManager = LinearLayoutManager(context)
                                adapter = ShopPurchaseListAdapter(
                                    shopPurchaseList,
                                    context,
                                    topBarFragment
                                )
                            }

                            lytTicket.visibility = View.VISIBLE
                        }

                        "multiplier" -> {
                            val shopPurchaseList = Gson().fromJson(
                                response.getJSONArray(key.toString()).toString(),
                                Array<ShopPurchaseModel>::class.java
                            ).asList()

                            findViewById<RecyclerView>(R.id.listMultiplier).apply {
                                layoutManager = LinearLayoutManager(context)
                                adapter = ShopPurchaseListAdapter(
                                    shopPurchaseList,
                                    context,
                                    topBarFragment
                                )
                            }

                            lytMultiplier.visibility = View.VISIBLE
                        }

                    }

                }
            }

            // Any request failure shows the toast and then closes the shop, so no partial screen
            // is left open. The toast stays visible after finish because it is not tied to the
            // activity's views.
            override fun onError(anError: ANError) {

                Toast.makeText(
                    this@ShopActivity, getString(R.string.genericError), Toast.LENGTH_LONG
                ).show()

                finish()
            }

        })

    }

    /** ******************************************** Helper Methods ******************************************** **/

    override fun onBackPressed() {

        // Mirrors the btnBack listener, so the system back action is blocked under the same
        // condition as the on-screen button.
        if (!disableBackButton) {
            super.onBackPressed()
        }

    }

    /**
     * Reveals the carousel container and binds four fixed slide drawables to the CarouselView. It
     * is called from the success callback, so the carousel appears only after the shop list loads.
     */
    private fun showCarousel() {

        findViewById<LinearLayout>(R.id.lytCarousel).visibility = View.VISIBLE

        // position indexes slideImages directly. It stays in range because pageCount is set to
        // slideImages.size, e.g. 4 slides give positions 0 to 3.
        fun serveImage(slideImages: IntArray, position: Int, imageView: ImageView) {

            imageView.setImageResource(slideImages[position])
            // FIT_XY stretches each slide to fill the view bounds without keeping its aspect
            // ratio.
            imageView.scaleType = ImageView.ScaleType.FIT_XY

        }

        val slideImages = intArrayOf(
            R.drawable.slide1,
            R.drawable.slide2,
            R.drawable.slide3,
            R.drawable.slide4
        )

        // The listener captures the local slideImages array, and each page position it receives is
        // used to index that array.
        findViewById<CarouselView>(R.id.carouselView).setImageListener { position, imageView ->

            serveImage(
                slideImages, position, imageView
            )

        }

        // The page count comes from the same array the listener reads, which keeps every position
        // inside its bounds. Four drawables give positions 0 to 3.
        findViewById<CarouselView>(R.id.carouselView).pageCount = slideImages.size

    }

}
