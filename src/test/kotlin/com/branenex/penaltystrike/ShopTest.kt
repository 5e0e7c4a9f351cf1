/*
 * Exercises the shop against the test server and a swappable billing store. It covers the
 * catalogue in its sections, redrawn rows, coin-to-ticket conversion, and purchases that are paid,
 * left unpaid or left over from an earlier opening. BillingClient.store is shared state: tests
 * that pay install a PaidStore, and the After hook puts UnpaidStore back. Purchases not yet
 * granted are kept as JSON under the purchaseList preference, which the helpers read and seed
 * directly. Balances are checked both on the server's player and in the shop's coin label.
 */
package com.branenex.penaltystrike

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.UnpaidStore
import com.branenex.penaltystrike.ApiGateway.Enums.PurchaseListType
import com.branenex.penaltystrike.ApiGateway.Models.PurchaseListModel
import com.google.gson.Gson
import com.synnapps.carouselview.CarouselView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ShopTest : AppTest() {

    /** A store where every flow is paid with token "paid-<sku>", and [pending] are bought but not consumed. */
    private class PaidStore(private val pending: List<Purchase> = emptyList()) : BillingClient.Store {
        override fun launchBillingFlow(sku: String) = listOf(Purchase(sku, "paid-$sku"))
        override fun pendingPurchases(skuType: String) = pending
    }

    @After
    fun unpaidAgain() {
        BillingClient.store = UnpaidStore
    }

    /**
     * A getter, so each read fetches the server's current player and sees balances changed by the
     * action under test.
     */
    private val player get() = server.player("player1")!!

    private fun openShop(): ShopActivity {
        returningPlayer("player1")
        token()
        val shop = launch(ShopActivity::class.java).get()
        // The multiplier section is awaited as the sign that the catalogue has loaded. If the wait
        // gives up, check throws with the message.
        check(idle { shop.findViewById<View>(R.id.lytMultiplier).visibility == View.VISIBLE }) { "shop list not shown" }
        return shop
    }

    /** Taps a row of a shop list once it answers taps (the purchase rows wait for the store), past the double-tap guard. */
    private fun tapRow(shop: ShopActivity, list: Int, position: Int) {
        val recycler = shop.findViewById<RecyclerView>(list)
        var row: View? = null
        check(idle {
            row = recycler.findViewHolderForAdapterPosition(position)?.itemView?.findViewById(R.id.lytProductContainer)
            row?.hasOnClickListeners() == true
        }) { "row $position not ready" }
        // Two seconds of main-looper time clear the double-tap guard before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        row!!.performClick()
        // The condition never holds, so this lets the tap's work run for the whole bound of 1000.
        idle(1000) { false }
    }

    private fun pendingList(): List<PurchaseListModel> =
        Gson().fromJson(prefs.getString("purchaseList", "[]"), Array<PurchaseListModel>::class.java).toList()

    private fun storePendingList(vararg rows: PurchaseListModel) {
        // commit writes synchronously, so the list is in place before the shop opens and reads it.
        prefs.edit().putString("purchaseList", Gson().toJson(rows)).commit()
    }

    @Test
    fun shopShowsTheServersCatalogueInItsSectionsUnderTheCarousel() {
        val shop = openShop()
        // Each triple is a section layout, its list and its expected row count. For example, the
        // conversion list has three rows and the bundle list one.
        val sections = listOf(
            Triple(R.id.lytConvert, R.id.listConvert, 3), Triple(R.id.lytBundle, R.id.listBundle, 1),
            Triple(R.id.lytCoin, R.id.listCoin, 2), Triple(R.id.lytTicket, R.id.listTicket, 2),
            Triple(R.id.lytMultiplier, R.id.listMultiplier, 2))
        for ((layout, list, rows) in sections) {
            assertEquals(View.VISIBLE, shop.findViewById<View>(layout).visibility)
            assertEquals(rows, shop.findViewById<RecyclerView>(list).adapter!!.itemCount)
        }
        // The first price is waited for because prices arrive only after the rows are bound.
        assertTrue(waitForText("Rp 15,000"))
        assertTrue(shown("Rp 20,000"))
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.lytCarousel).visibility)
        assertEquals(4, shop.findViewById<CarouselView>(R.id.carouselView).childCount)
    }

    @Test
    fun aRedrawnPurchaseRowShowsItsItemsOnce() {
        val shop = openShop()
        val bundle = shop.findViewById<RecyclerView>(R.id.listBundle)
        val row = bundle.findViewHolderForAdapterPosition(0)!!.itemView
        check(idle { row.findViewById<View>(R.id.lytProductContainer).hasOnClickListeners() }) { "row not ready" }
        bundle.adapter!!.notifyDataSetChanged() // the row is bound again, as when it comes back into view
        idle(500) { false }

        // After the rebind the container must list exactly these three amounts in this order, one
        // view per item however often the row is bound.
        val items = row.findViewById<ViewGroup>(R.id.lytItemContainer)
        assertEquals(listOf("x500", "x2", "x1"), (0 until items.childCount).map { items.getChildAt(it).findViewById<TextView>(R.id.lblAmount).text.toString() })
    }

    @Test
    fun convertAfterConfirmingChangesTheServersBalances() {
        val shop = openShop()
        tapRow(shop, R.id.listConvert, 0)
        assertTrue(shown(string(R.string.popUpConvertConfirmation, "Kick Off Coin")))
        click(string(R.string.yes))

        assertTrue(waitForText(string(R.string.popUpConvertSuccess, "Kick Off Coin")))
        // Row 0 converts 100 coins into one ticket: 500 coins and 2 tickets become 400 and 3.
        assertEquals(400.0, player.classicCoin, 0.0)
        assertEquals(3.0, player.ticket, 0.0)
        assertEquals("400", shop.findViewById<TextView>(R.id.txtCoin).text)
    }

    @Test
    fun convertTheServerRefusesShowsTheFailure() {
        val shop = openShop()
        // The balance is set after the shop has loaded, so the row is still offered but the server
        // holds too few coins to convert.
        player.classicCoin = 50.0
        tapRow(shop, R.id.listConvert, 0)
        click(string(R.string.yes))

        assertTrue(waitForText(string(R.string.popUpConvertFail, "Kick Off Coin")))
        assertEquals(50.0, player.classicCoin, 0.0)
        assertEquals(2.0, player.ticket, 0.0)
    }

    @Test
    fun purchaseLeftUnpaidGrantsNothingAndStaysOnThePendingList() {
        val shop = openShop()
        tapRow(shop, R.id.listCoin, 0)

        // The default store never pays, so the server grants nothing. The sku stays on the pending
        // list, with the model's other fields at their defaults.
        assertEquals(500.0, player.classicCoin, 0.0)
        assertEquals(0, player.purchases)
        assertFalse(shown(string(R.string.popUpPurchaseSuccess, "")))
        assertEquals(listOf(PurchaseListModel("ps_coin_500")), pendingList())
    }

    @Test
    fun paidPurchaseIsConsumedAndGrantedByTheServer() {
        BillingClient.store = PaidStore()
        val shop = openShop()
        tapRow(shop, R.id.listCoin, 0)

        assertTrue(waitForText(string(R.string.popUpPurchaseSuccess, "Ps Coin 500")))
        // The 500-coin pack added to 500 coins gives 1000, both on the server and in the label.
        assertEquals(1000.0, player.classicCoin, 0.0)
        assertEquals(1, player.purchases)
        assertEquals("1000", shop.findViewById<TextView>(R.id.txtCoin).text)
        assertEquals(emptyList<PurchaseListModel>(), pendingList())
        // The back button is enabled again once the purchase has finished.
        assertFalse(ShopActivity.disableBackButton)
    }

    @Test
    fun purchaseFoundPaidOnReopeningIsConsumedAndGranted() {
        storePendingList(PurchaseListModel("ps_ticket_1"))
        // The store reports this sku as already bought, so opening the shop alone consumes and
        // grants it, taking tickets from 2 to 3.
        BillingClient.store = PaidStore(listOf(Purchase("ps_ticket_1", "left-over")))
        openShop()

        assertTrue(waitForText(string(R.string.popUpPurchaseSuccess, "Ps Ticket 1")))
        assertEquals(3.0, player.ticket, 0.0)
        assertEquals(1, player.purchases)
        assertEquals(emptyList<PurchaseListModel>(), pendingList())
    }

    @Test
    fun pendingListConsumedEntriesAreSentOnOpeningRemovedWhenGrantedKeptWhenRefused() {
        // Both entries are marked CONSUMED and are sent to the server when the shop opens. The
        // server grants Coin Pack, which leaves the list, and refuses Gone Pack, which must stay
        // unchanged.
        val refused = PurchaseListModel("ps_gone", 99, "token-b", "Gone Pack", PurchaseListType.CONSUMED)
        storePendingList(PurchaseListModel("ps_coin_500", 2, "token-a", "Coin Pack", PurchaseListType.CONSUMED), refused)
        openShop()

        assertTrue(waitForText(string(R.string.popUpPurchaseSuccess, "Coin Pack")))
        assertTrue(waitForText(string(R.string.popUpPurchaseFail, "Gone Pack")))
        // Coin Pack carries sku ps_coin_500, so the grant adds 500 coins to 500.
        assertEquals(1000.0, player.classicCoin, 0.0)
        assertEquals(listOf(refused), pendingList())
    }
}
