/*
 * Wraps the game's backend HTTP API: each public method packs its arguments into a JSON body and
 * passes it to postWithAuthWithParam, which builds a POST request with a bearer token. The token
 * lives in the companion object, so every Api instance shares it; regenToken fills it and starts
 * once per construction. Every other public method except getUrl returns the built request for the
 * caller to execute and parse, while regenToken and getUrl send their own request and report back
 * through a callback. Usernames go through Crypto.encrypt before entering a body, and several
 * methods read UserModel.username, which must be set beforehand.
 */
package com.branenex.penaltystrike.ApiGateway

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.branenex.penaltystrike.ApiGateway.Enums.LocaleType
import com.branenex.penaltystrike.ApiGateway.Enums.SignUpFrom
import com.branenex.penaltystrike.ApiGateway.Models.TokenModel
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Helpers.Crypto
import com.branenex.penaltystrike.Helpers.ErrorHelper
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

class Api(context: Context) {

    companion object {
        /**
         * Shared across instances: regenToken replaces it with the parsed response, and
         * postWithAuthWithParam reads its token each time a request is built.
         */
        var tokenModel: TokenModel = TokenModel("", Date((2017)))
        /**
         * Overwritten by getUrl with the gameUrl field of its response before getUrl's callback
         * runs, so that callback sees the new value.
         */
        var url: String = "123"
    }

    /**
     * Fixed body of the token request built by getToken.
     */
    private val loginParam: JSONObject =
        JSONObject("{\"secretKey\":\"YOUR_SECRET_KEY\", \"password\":\"YOUR_PASSWORD\"}")

    private val adbUrl = "http://10.0.2.2:5000/api"
    private val gmUrl = "http://10.0.3.2:5000/api"
    private val stagingUrl = "http://staging.api.example/api"
    private val productionUrl = "https://api.example/api"
    /**
     * System.getProperty returns null when the property is unset, so productionUrl is used unless
     * penaltystrike.apiUrl is defined at run time.
     */
    private val baseUrl = System.getProperty("penaltystrike.apiUrl") ?: productionUrl

    internal val gson: Gson = Gson()
    internal val errorHandler: ErrorHelper = ErrorHelper()
    internal val currContext: Context = context

    /**
     * Each endpoint string is built once at construction from baseUrl, which has to stay declared
     * above them because property initializers run top to bottom.
     */
    private val generateTokenUrl = "$baseUrl/Token/GenerateToken"
    private val registerUserUrl = "$baseUrl/User/RegisterUser"
    private val getUsernameUrl = "$baseUrl/User/GetUsernameByEmail"
    private val linkUserUrl = "$baseUrl/User/LinkUserAccount"
    private val loginInfoUrl = "$baseUrl/User/GetLoginInfo"
    private val firstLoginUrl = "$baseUrl/User/IsFirstLoginToday"
    private val userInfoUrl = "$baseUrl/User/GetUserInfo"
    private val gameUrl = "$baseUrl/Game/GetFootballStrikeUrl"
    private val getRankingListByModeUrl = "$baseUrl/User/GetRankingListByMode"
    private val addUserDeviceUrl = "$baseUrl/User/AddUserDevice"
    private val getTransactionHistoryByModeUrl = "$baseUrl/User/GetTransactionHistoryByMode"
    private val getTournamentWinnerUrl = "$baseUrl/User/GetTournamentWinner"
    private val deactivateUserUrl = "$baseUrl/User/DeactivateUsername"
    private val addUserReferralUrl = "$baseUrl/User/AddUserReferral"
    private val getAnnouncementUrl = "$baseUrl/Announcement/GetAnnouncements"
    private val markAnnouncementAsReadUrl = "$baseUrl/Announcement/MarkAnnouncementAsRead"
    private val updateUserDetailUrl = "$baseUrl/User/UpdateUserDetail"
    private val addAdvertisementRewardUrl = "$baseUrl/User/AddAdvertisementReward"
    private val redeemCodeUrl = "$baseUrl/User/RedeemCode"
    private val getTaskRewardUrl = "$baseUrl/User/GetTaskReward"
    private val claimRewardUrl = "$baseUrl/User/ClaimReward"
    private val claimTaskUrl = "$baseUrl/User/ClaimTask"
    private val getTournamentTimeUrl = "$baseUrl/User/GetTournamentTime"
    private val consumeItemUrl = "$baseUrl/User/ConsumeItem"
    private val getShopListUrl = "$baseUrl/User/GetShopList"
    private val purchaseItemUrl = "$baseUrl/User/PurchaseItem"
    private val convertItemUrl = "$baseUrl/User/ConvertItem"
    private val getMiniGameListUrl = "$baseUrl/User/GetMiniGameList"
    private val claimMiniGameRewardUrl = "$baseUrl/User/ClaimMiniGameReward"

    /**
     * Counts consecutive token failures across the recursive regenToken calls; it is reset to 0 on
     * success and after giving up, so the next round starts fresh.
     */
    internal var retry:Int = 0
    init {
        // The token request is asynchronous, so requests built right after construction can carry
        // the previous token; work that needs the new token belongs in a func passed to
        // regenToken.
        regenToken()
    }

    // Fetches a new token; on failure retries up to 3 times before showing an error.
    fun regenToken(func: () -> Unit = {}){

        getToken().getAsJSONObject(object: JSONObjectRequestListener{
            override fun onResponse(response: JSONObject) {
                // Gson maps the whole response onto TokenModel, and func runs only after the
                // shared token has been replaced.
                tokenModel = gson.fromJson(response.toString(), TokenModel::class.java)
                retry = 0
                func()
            }
            override fun onError(anError: ANError?) {
                // Trace: the first attempt fails with retry 0, so retry becomes 1 and a second
                // attempt starts; after failures at 1 and 2, the fourth attempt fails with retry
                // 3, so error code 1 is shown and func never runs.
                if (retry < 3) {
                    retry++
                    regenToken{ func() }
                }
                else{
                    retry = 0
                    errorHandler.displayError(1, currContext)
                }
            }
        })

    }

    /**
     * Sends the caller's JSON unchanged; like the other builders, the returned request goes out
     * only when the caller calls one of its getAs methods.
     */
    fun registerUser(param: JSONObject): ANRequest<ANRequest<*>>{
        return postWithAuthWithParam(param ,registerUserUrl)
    }

    fun getUsernameByEmail(email: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("email", email)
        return postWithAuthWithParam(json , getUsernameUrl)
    }

    /**
     * signUpFrom is sent as its value field, not as the enum name.
     */
    fun linkUserAccount(email: String, username: String, signUpFrom: SignUpFrom): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("email", email)
        json.put("username",Crypto.encrypt(username))
        json.put("signUpFrom", signUpFrom.value)
        return postWithAuthWithParam(json , linkUserUrl)
    }

    fun getLoginInfo(username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json , loginInfoUrl)
    }

    fun isFirstLoginToday(username: String): ANRequest<ANRequest<*>> {
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json, firstLoginUrl)
    }

    fun getUserInfo(username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json , userInfoUrl)
    }

    /**
     * Sends its own request: on success it stores gameUrl in the shared url and then calls func;
     * on failure it shows the error code, or 0 when no error object arrives, and func is not
     * called.
     */
    fun getUrl(username: String, gameMode: Int, func: () -> Unit) {
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        json.put("mode", gameMode)

        postWithAuthWithParam(json, gameUrl).getAsJSONObject(object: JSONObjectRequestListener{
            override fun onResponse(response: JSONObject) {
                // JSONObject.get throws JSONException when gameUrl is absent, so the response must
                // contain that key.
                url = response.get("gameUrl").toString()
                func()
            }

            override fun onError(anError: ANError?) {
                errorHandler.displayError(anError?.errorCode ?: 0, currContext)
            }
        })
    }

    /**
     * gameId is fixed at 1 here and in getAnnouncement.
     */
    fun getRankingListByMode(mode: Int): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("mode", mode)
        json.put("gameId", 1)
        return postWithAuthWithParam(json , getRankingListByModeUrl)
    }


    /**
     * When no token is given, the literal string Default is sent.
     */
    fun addUserDevice(username: String, token: String = "Default"): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("token", token)
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json , addUserDeviceUrl)
    }

    fun getTransactionHistoryByMode(mode: Int): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        // Reads UserModel.username rather than a parameter, so it must be set before this request
        // is built.
        json.put("username",Crypto.encrypt(UserModel.username))
        json.put("mode", mode)
        return postWithAuthWithParam(json , getTransactionHistoryByModeUrl)
    }

    fun getTournamentWinner(username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json , getTournamentWinnerUrl)
    }

    fun deactivateUser(username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json, deactivateUserUrl)
    }

    fun addUserReferral(referralCode: String, username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        json.put("referralCode", referralCode)
        return postWithAuthWithParam(json, addUserReferralUrl)
    }


    fun addAdvertisementReward(username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json, addAdvertisementRewardUrl)
    }

    fun getAnnouncement(language: String, priorityOnly: Boolean = false): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("priorityOnly",priorityOnly)
        json.put("gameId",1)
        json.put("username",Crypto.encrypt(UserModel.username))
        // The language is upper-cased and looked up by constant name, so en becomes EN; a string
        // with no matching LocaleType constant makes valueOf throw IllegalArgumentException before
        // any request is built.
        json.put("language", LocaleType.valueOf(language.toUpperCase()).value)
        return postWithAuthWithParam(json , getAnnouncementUrl)
    }

    fun markAnnouncementAsRead(id: Int): ANRequest<ANRequest<*>>{
        val json = JSONObject()
        json.put("id",id)
        json.put("username",Crypto.encrypt(UserModel.username))
        return postWithAuthWithParam(json , markAnnouncementAsReadUrl)
    }

    fun updateUserDetail(tournamentId: Int, name:String, mobileNo:String, ktp:String, filePath: String): ANRequest<ANRequest<*>> {
        val json = JSONObject()

        json.put("tournamentId", tournamentId)
        json.put("fullName", name)
        json.put("mobileNo", mobileNo)
        json.put("ktp", ktp)
        json.put("filePath", filePath)
        json.put("username",Crypto.encrypt(UserModel.username))
        return postWithAuthWithParam(json , updateUserDetailUrl)
    }

    fun redeemCode(code: String, username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("username",Crypto.encrypt(username))
        json.put("code", code)
        return postWithAuthWithParam(json , redeemCodeUrl)
    }

    fun getTaskReward(username: String, language: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("username",Crypto.encrypt(username))
        // Uses the same language lookup as getAnnouncement, with the same exception for unknown
        // codes.
        json.put("language", LocaleType.valueOf(language.toUpperCase()).value)
        return postWithAuthWithParam(json , getTaskRewardUrl)
    }

    fun claimReward(username: String, name:String?): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("username",Crypto.encrypt(username))
        // Android's JSONObject.put removes the key when the value is null, so a null name leaves
        // name out of the body instead of sending a JSON null.
        json.put("name", name)
        return postWithAuthWithParam(json , claimRewardUrl)
    }

    fun claimTask(username: String, id:Int?): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("username",Crypto.encrypt(username))
        // A null id is dropped from the body in the same way.
        json.put("id", id)
        return postWithAuthWithParam(json , claimTaskUrl)
    }

    fun getShopList(username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json , getShopListUrl)
    }

    fun purchaseItem(id:Int, purchaseToken: String, username: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("id",id)
        json.put("purchaseToken", purchaseToken)
        json.put("username",Crypto.encrypt(username))
        return postWithAuthWithParam(json , purchaseItemUrl)
    }

    fun convertItem(id: String, username: String, amount: Int): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("id",id)
        json.put("username",Crypto.encrypt(username))
        json.put("amount",amount)
        return postWithAuthWithParam(json , convertItemUrl)
    }


    fun getTournamentTime(): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        // gameId goes here as the JSON string "1" rather than as a number.
        json.put("gameId", "1")
        return postWithAuthWithParam(json, getTournamentTimeUrl)
    }

    fun consumeItem(type: String, amount: String): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("type", type)
        // Both type and amount are sent as JSON strings.
        json.put("amount", amount)
        json.put("username",Crypto.encrypt(UserModel.username))
        return postWithAuthWithParam(json, consumeItemUrl)
    }

    fun getMiniGameList(): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        json.put("username",Crypto.encrypt(UserModel.username))
        return postWithAuthWithParam(json, getMiniGameListUrl)
    }

    fun claimMiniGameReward(id: Int, score:Int, type:String,amount:String): ANRequest<ANRequest<*>>{
        val json = JSONObject()

        // The id argument travels under the key miniGameId.
        json.put("miniGameId",id)
        json.put("score",score)
        json.put("type",type)
        json.put("amount",amount)
        json.put("username",Crypto.encrypt(UserModel.username))
        return postWithAuthWithParam(json, claimMiniGameRewardUrl)
    }

    private fun getToken() : ANRequest<ANRequest<*>> {
        // This client applies a 3-second connect timeout to the token request only; four attempts
        // that each hit it spend about 12 seconds before regenToken shows its error.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(3L, TimeUnit.SECONDS).build()

        return AndroidNetworking.post(generateTokenUrl)
            .addJSONObjectBody(loginParam)
            .setOkHttpClient(okHttpClient)
            .build()
    }

    /**
     * The Authorization header takes tokenModel's token when the request is built, not when it is
     * sent, so a request built before regenToken succeeds keeps the older token.
     */
    private fun postWithAuthWithParam(param: JSONObject, url:String) : ANRequest<ANRequest<*>> {
        return AndroidNetworking.post(url)
            .addHeaders("Authorization", "Bearer ${tokenModel.token}")
            .addHeaders("Content-Type", "application/json")
            .addJSONObjectBody(param)
            .build()
    }
}
