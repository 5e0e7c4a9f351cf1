/*
 * Sends shop purchases and conversions to the backend through Api and applies the result locally.
 * The returned inventory replaces State.inventoryModel, the top bar is redrawn, and an OK dialog
 * reports success or failure. Pending purchases are kept as JSON in SharedPreferences under
 * "purchaseList". A confirmed purchase removes its token from that list, while a failed one leaves
 * it in place. Both purchase callbacks reset ShopActivity.disableBackButton to false.
 */
package com.branenex.penaltystrike.Helpers

import android.content.Context
import android.content.SharedPreferences

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.ApiGateway.Models.PurchaseListModel
import com.branenex.penaltystrike.ApiGateway.Models.ShopConvertModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.TopBarFragment
import com.branenex.penaltystrike.R
import com.branenex.penaltystrike.ShopActivity

import org.json.JSONObject

class ShopHelper(val context: Context, private val topBarFragment: TopBarFragment) {
    private val api : Api = Api(context)
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * message is a string resource whose format slot is filled by desc.
     */
    private fun showAlertDialog(message: Int, desc: String){
        val text: String = context.getString(message, desc)
        UIHelper.showAlertDialog(context, text, DialogType.OK)
    }

    fun purchaseInApp(id: Int, purchaseToken: String, desc: String){
        api.purchaseItem(id, purchaseToken, UserModel.username).getAsJSONObject(object : JSONObjectRequestListener{
            override fun onResponse(response: JSONObject) {
                val purchaseList = getSharedPrefPurchaseList()
                // find removes only the first entry with this token, and the list is written back
                // even when nothing matched.
                val purchaseRows = purchaseList.find { it.purchaseToken == purchaseToken }
                if(purchaseRows != null)
                    purchaseList.remove(purchaseRows)
                updateSharedPrefPurchaseList(purchaseList)
                setTicketAndCoin(response)
                showAlertDialog(R.string.popUpPurchaseSuccess, desc)
                ShopActivity.disableBackButton = false
            }

            override fun onError(anError: ANError?) {
                showAlertDialog(R.string.popUpPurchaseFail, desc)
                ShopActivity.disableBackButton = false
            }
        })
    }

    fun convertInApp(basis: ShopConvertModel, item: String){
        // Always converts a quantity of 1 of the item identified by basis.id.
        api.convertItem(basis.id, UserModel.username, 1).getAsJSONObject(object : JSONObjectRequestListener{
            override fun onResponse(response: JSONObject) {
                showAlertDialog(R.string.popUpConvertSuccess, item)
                setTicketAndCoin(response)
            }

            override fun onError(anError: ANError) {
                showAlertDialog(R.string.popUpConvertFail, item)
            }

        })
    }

    fun getSharedPrefPurchaseList(): ArrayList<PurchaseListModel>{
        val turnsType = object : TypeToken<ArrayList<PurchaseListModel>>() {}.type
        // Defaults to "[]", so a store with no saved list yields an empty list rather than null.
        val listString = sharedPreferences.getString("purchaseList", "[]")
        return gson.fromJson(listString, turnsType)
    }

    fun updateSharedPrefPurchaseList(data: ArrayList<PurchaseListModel>){
        // apply writes asynchronously, so this returns before the data reaches disk.
        sharedPreferences.edit().putString("purchaseList", gson.toJson(data)).apply()
    }

    private fun setTicketAndCoin(response: JSONObject){
        // Throws JSONException if the response has no "inventory" object, and that exception
        // escapes the calling onResponse.
        val data = Gson().fromJson<InventoryModel>(response.getJSONObject("inventory").toString(), InventoryModel::class.java)
        State.inventoryModel = data
        topBarFragment.updateTopBar()
    }
}
