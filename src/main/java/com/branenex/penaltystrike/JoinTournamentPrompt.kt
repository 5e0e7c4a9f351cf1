/*
 * Asks the user, through a yes/no dialog, to confirm joining the tournament, and on confirmation
 * spends one tournament ticket through the lobby activity's API. If the server accepts, it updates
 * the shared State and starts a tournament game. If the request fails, it shows an OK dialog
 * instead. The class is itself a no-argument function, so it can be passed wherever a () -> Unit
 * callback is expected.
 */
package com.branenex.penaltystrike

import android.content.Context
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.GameMode
import com.branenex.penaltystrike.ApiGateway.Enums.ShopItemToType
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.Helpers.UIHelper
import org.json.JSONObject

internal class JoinTournamentPrompt(
    private val activity: LobbyActivity,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val joinTournamentMessage = context.getString(R.string.popupJoinTournamentMessage)
        UIHelper.showAlertDialog(
            context,
            joinTournamentMessage,
            DialogType.YES_NO,
            {
                // The ticket type and a quantity of "1" are sent as strings, so exactly one ticket
                // is consumed per confirmation.
                activity.api.consumeItem(
                    ShopItemToType.TOURNAMENT_TICKET.value,
                    "1"
                ).getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // State is updated before startGame so the game starts with the user
                        // already marked as registered and with the server's post-purchase
                        // inventory; getJSONObject throws a JSONException if the response has no
                        // "inventory" object.
                        State.tournamentModel.isRegistered = true
                        State.inventoryModel = Gson().fromJson(
                            response.getJSONObject("inventory").toString(),
                            InventoryModel::class.java
                        )
                        activity.startGame(GameMode.TOURNAMENT.value)
                    }

                    // Nothing in State is changed on failure, so the user stays unregistered and
                    // keeps the previous inventory.
                    override fun onError(anError: ANError?) {
                        val consumeTicketFailMessage = context.getString(R.string.popUpConsumeTicketFail)
                        UIHelper.showAlertDialog(
                            context,
                            consumeTicketFailMessage,
                            DialogType.OK
                        )
                    }
                })
            }
        )
    }
}
