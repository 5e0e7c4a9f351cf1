/*
 * Fetches the user's info from the API and copies it into UserModel and into process-wide
 * companion fields that the rest of the app reads. getData sends the request. On a response it
 * reads the flat flags, parses the classic, inventory and tournament sections with Gson, and only
 * then calls successFunc, so callers should read the shared state from that callback. A failed
 * request calls errorFunc and leaves every field as it was.
 */
package com.branenex.penaltystrike.Helpers

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Models.ActiveMultiplier
import com.branenex.penaltystrike.ApiGateway.Models.ClassicModel
import com.branenex.penaltystrike.ApiGateway.Models.InventoryModel
import com.branenex.penaltystrike.ApiGateway.Models.TournamentModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel

import java.util.Date

import org.json.JSONObject

class State(val api: Api) {
    /**
     * Shared by all State instances; each field keeps its value until a later response overwrites
     * it.
     */
    companion object {
        var tournamentModel: TournamentModel = TournamentModel()
        var classicModel: ClassicModel = ClassicModel()
        var inventoryModel: InventoryModel = InventoryModel()
        var isTournamentExists: Boolean = false
        var isTournamentOngoing: Boolean = false

        var hasUnreadAnnouncement: Boolean = false

        var hasClaimableTaskReward: Boolean = false
        var hasClaimableTicket: Boolean = false
        var activeMultiplier: ActiveMultiplier = ActiveMultiplier()
    }

    fun getData(username: String, successFunc: () -> Unit = {}, errorFunc: () -> Unit = {}) {
        api.getUserInfo(username)
                .getAsJSONObject(object: JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {

                        // Date pattern with a time-zone suffix, used when Gson parses the
                        // tournament's dateStart and dateEnd.
                        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss z").create()
                        UserModel.email = response.getString("email")
                        UserModel.isEligibleForReferral = response.getBoolean("isEligibleForReferral")
                        UserModel.referralUrl = response.getString("referralUrl")
                        hasUnreadAnnouncement = response.getBoolean("hasUnreadAnnouncement")

                        hasClaimableTaskReward = response.getBoolean("hasClaimableTaskReward")
                        hasClaimableTicket= response.getBoolean("hasClaimableTicket")

                        classicModel = gson.fromJson(response.getJSONObject("classic").toString(), ClassicModel::class.java)
                        inventoryModel = gson.fromJson(response.getJSONObject("inventory").toString(), InventoryModel::class.java)

                        // isNull is true both for a JSON null and for a missing key, so either
                        // case means no tournament.
                        isTournamentExists = !response.isNull("tournament")

                        // With no tournament, tournamentModel, isTournamentOngoing and
                        // activeMultiplier keep whatever an earlier response set.
                        if (isTournamentExists) {
                            tournamentModel = gson.fromJson(response.getJSONObject("tournament").toString(), TournamentModel::class.java)
                            // Both bounds are inclusive and the check runs only once, at response
                            // time: a start of 10:00 and an end of 12:00 give true at exactly
                            // 12:00 and false at 12:01.
                            isTournamentOngoing = tournamentModel.dateStart.time <= Date(System.currentTimeMillis()).time && Date(System.currentTimeMillis()).time <= tournamentModel.dateEnd.time
                            activeMultiplier = gson.fromJson(response.getJSONObject("activeMultiplier").toString(), ActiveMultiplier::class.java)
                        }

                        // Runs only after every field above has been assigned.
                        successFunc()
                    }

                    override fun onError(anError: ANError?) {
                        errorFunc()
                    }
                })
    }
}
