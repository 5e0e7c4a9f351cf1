/*
 * Runs the app's loading screen, a chain of asynchronous steps in which each step starts the next
 * from its callback. On create it applies the saved language and subscribes to a Realtime Database
 * maintenance flag. When the flag is off, it refreshes the API token and checks a Remote Config
 * force-update flag, which may trigger an immediate Play update. It then shows the privacy prompt,
 * finds the local user in userdata.json or registers one by device id, and may offer Google
 * sign-in. Finally it loads the server state and hands over to LobbyActivity. The username travels
 * through the userData object and the UserModel fields, and loadApp writes it back to the file.
 */
package com.branenex.penaltystrike

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Enums.DialogType
import com.branenex.penaltystrike.ApiGateway.Enums.SignUpFrom
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Helpers.ErrorHelper
import com.branenex.penaltystrike.Helpers.LocaleHelper
import com.branenex.penaltystrike.Helpers.MaintenanceHelper
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.Helpers.UIHelper

import java.io.File

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Loading percentage that addProgress builds up step by step. For an existing user it reaches
     * 10 + 30 + 10 + 10 = 60 before startApp adds 100, which is capped to 100; a new user reaches
     * 10 + 20 = 30.
     */
    private var progression = 0
    private lateinit var prefs: SharedPreferences
    private lateinit var userDataFile: File
    /**
     * Request codes that onActivityResult uses to tell a sign-in result from an update-flow
     * result.
     */
    private val RC_SIGN_IN = 9001
    private val RC_APP_UPDATE = 9002
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Set while the update check runs and cleared in handleAfterUpdate, so the user cannot back
     * out of a pending immediate update.
     */
    private var disableBackButton: Boolean = false
    private val userDataFilename = "userdata.json"
    /**
     * Holds the username found locally, registered, or returned by the server; loadApp writes its
     * contents to userdata.json.
     */
    private val userData = JSONObject()
    private val gameId = 1
    /**
     * State is built with its own Api instance, separate from the api field below.
     */
    private val state: State = State(Api(this))
    /**
     * Set only when the server reports the first login of the day; it is passed to LobbyActivity
     * as an extra.
     */
    private var isFirstLoginToday = false
    private lateinit var localeHelper: LocaleHelper
    private lateinit var remoteConfig: FirebaseRemoteConfig

    val database = FirebaseDatabase.getInstance()
    private val maintenanceRef = database.getReference("maintenance")
    private lateinit var maintenanceListener: ValueEventListener
    private val errorHandler: ErrorHelper = ErrorHelper()
    var api: Api = Api(this)

    /**
     * Lets the flow after the update check start only once. handleAfterUpdate can be reached
     * again, after an update result or a new maintenance value, and must not restart login.
     */
    private var privacyPolicyPending = true

    /**
     * An update result re-runs checkUpdate. If the update is still available, the immediate flow
     * is requested again; otherwise loading continues.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data))
        }
        if (requestCode == RC_APP_UPDATE) {
            checkUpdate()
        }
    }

    /**
     * Back is ignored only while disableBackButton is set.
     */
    override fun onBackPressed() {
        if (!disableBackButton) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE)
        localeHelper = LocaleHelper(this)
        // Falls back to the current locale's language when no language is saved; null only when
        // both are missing.
        val language = prefs.getString("language", localeHelper.locale?.language)
        if (language != null) {
            localeHelper.setLanguage(language)
            // Refreshes resources with the current configuration after setLanguage, so strings
            // loaded later follow the chosen language.
            resources.updateConfiguration(
                resources.configuration,
                resources.displayMetrics
            )
        }

        appUpdateManager = AppUpdateManagerFactory.create(this)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaults(R.xml.remote_config_defaults)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The listener stays attached until detachDatabaseListener runs. Maintenance turned on
        // later still shows the dialog, and each false value re-runs regenToken and
        // checkForceUpdate.
        maintenanceListener = maintenanceRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing value becomes the text "null" and parses as false; only "true", in any
                // case, counts as maintenance.
                val isUnderMaintenance = java.lang.Boolean.parseBoolean(dataSnapshot.value.toString())
                if (isUnderMaintenance) {
                    database.getReference("maintenanceMessage").addListenerForSingleValueEvent(
                        object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val maintenanceMessage =
                                    dataSnapshot.getValue(MaintenanceHelper.MaintenanceMessage::class.java)
                                val txt = getString(
                                    R.string.scheduleMaintenanceError,
                                    maintenanceMessage?.dateStart,
                                    maintenanceMessage?.dateEnd
                                )
                                // The second callback detaches the maintenance listener before
                                // ending the process, so no further database events reach this
                                // activity.
                                UIHelper.showAlertDialog(
                                    this@MainActivity,
                                    txt,
                                    DialogType.OK,
                                    {},
                                    {
                                        detachDatabaseListener()
                                        System.exit(-1)
                                    })
                            }

                            override fun onCancelled(databaseError: DatabaseError) {}
                        })
                } else {
                    api.regenToken {
                        checkForceUpdate()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        detachDatabaseListener()
    }

    fun checkForceUpdate() {
        // The flag is read once activation has finished; a failed fetch keeps the values already
        // activated, or the defaults.
        remoteConfig.fetch(0).continueWithTask { remoteConfig.activate() }
            .addOnCompleteListener(this) {
                // A false flag skips the Play update check and goes straight to the privacy
                // prompt.
                if (!remoteConfig.getBoolean(getString(R.string.FB_FORCE_UPDATE))) {
                    handleAfterUpdate()
                } else {
                    checkUpdate()
                }
            }
    }

    /**
     * Starts an immediate update only when one is available and that type is allowed. Any other
     * answer, and a failed query, continue through handleAfterUpdate. The result of the update
     * flow comes back through onActivityResult.
     */
    private fun checkUpdate() {
        disableBackButton = true
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this@MainActivity,
                    RC_APP_UPDATE
                )
            } else {
                handleAfterUpdate()
            }
        }.addOnFailureListener {
            handleAfterUpdate()
        }
    }

    /**
     * On the first run the dialog's second callback goes on to checkLocal; later runs call it
     * directly. The "firstTime" preference defaults to true when it is absent.
     */
    private fun promptPrivacyPolicy() {
        if (privacyPolicyPending) {
            privacyPolicyPending = false

            if (prefs.getBoolean("firstTime", true)) {
                val txt = getString(R.string.popupPrivacyPolicy)
                UIHelper.showAlertDialog(this, txt, DialogType.ACCEPT, {}, {
                    checkLocal()
                })
            } else {
                checkLocal()
            }
        }
    }

    /**
     * Chooses the login path. With no userdata.json, or a file without a username, a new user is
     * registered; otherwise the stored username goes on to getLoginInfo.
     */
    private fun checkLocal() {
        addProgress(10)

        // The file sits directly in the app's data directory, for example dataDir +
        // "/userdata.json".
        userDataFile =
            File(this.applicationInfo.dataDir + File.separator + userDataFilename)

        if (!userDataFile.exists()) {
            registerUser()
            return
        }

        val json = JSONObject(userDataFile.readText())

        if (!json.has("username")) {
            registerUser()
            return
        }
        // The username is copied into userData so that loadApp writes it back to the file
        // unchanged.
        userData.put("username", json.get("username"))
        UserModel.username = json["username"].toString()

        addProgress(30)
        getLoginInfo(json.getString("username"))
    }

    /**
     * Registers with the device's ANDROID_ID and gameId. The returned username becomes the current
     * user, and a Google login is then offered. A null error is reported as code 0.
     */
    private fun registerUser() {
        addProgress(20)

        val deviceId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val data = JSONObject()
        data.put("deviceId", deviceId)
        data.put("gameId", gameId)

        api.registerUser(data)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    userData.put("username", response.get("username"))
                    UserModel.username = response["username"].toString()
                    popupGoogleLogin()
                }

                override fun onError(anError: ANError?) {
                    errorHandler.displayError(anError?.errorCode ?: 0, this@MainActivity)
                }
            })
    }

    /**
     * Asks only for the basic profile and email; the result comes back through onActivityResult
     * with RC_SIGN_IN.
     */
    private fun googleLogin() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * A failed or cancelled sign-in still loads the app, without an account link.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        if (result.isSuccess) {
            signIn(result.signInAccount!!)
        } else {
            loadApp()
        }
    }

    private fun signIn(acct: GoogleSignInAccount) {
        // A null email becomes the text "null" through the string template.
        UserModel.email = "${acct.email}"
        getUsernameByEmail("${acct.email}")
    }

    /**
     * Every path to the lobby passes through here, so the file always holds the latest username
     * before the state is loaded. A failed state load shows the error with code 0 and does not
     * start the app.
     */
    private fun loadApp() {
        val userdataFile = File(this.applicationInfo.dataDir + File.separator + userDataFilename)
        userdataFile.writeText(userData.toString())

        // A launch link's data is stored as a referral code before the state loads.
        if (this.intent?.data != null) {
            loadReferral(intent?.data)
        }

        state.getData(UserModel.username, {
            prefs.getBoolean("firstTimeInTournament", true)
            prefs.getBoolean("firstTimeLobbyTournament", true)

            startApp()
        }, { errorHandler.displayError(0, this@MainActivity) })
    }

    /**
     * Fills the bar, then registers the push token in the background. The activity finishes at
     * once, so the result of that registration is never shown.
     */
    private fun startApp() {
        addProgress(100)

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                // A null token is sent as the text "null" by the template.
                val token = task.result?.token
                api.addUserDevice(UserModel.username, "$token")
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {}
                        override fun onError(anError: ANError?) {}
                    })
            })

        val intent = Intent(this, LobbyActivity::class.java)
        intent.putExtra("isFirstLoginToday", isFirstLoginToday)
        startActivity(intent)
        finish()
    }

    /**
     * Adds points and caps the total at 100; for example, 60 + 100 gives 100. The bar and the
     * label are looked up again on each call.
     */
    private fun addProgress(points: Int) {
        progression += points
        if (progression > 100) {
            progression = 100
        }
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.progress = progression

        val txtLoading = findViewById<TextView>(R.id.txtLoading)
        txtLoading.text = getString(R.string.percentage, progression)
    }

    /**
     * On success the server's username replaces the local one. If they differ, the local user is
     * deactivated; for example, local "a" and server "b" deactivate "a" and continue as "b". A
     * failed lookup links the email to the current user instead.
     */
    private fun getUsernameByEmail(email: String) {
        api.getUsernameByEmail(email).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // Read before userData is overwritten, so the comparison below uses the old name.
                val currentUsername = userData["username"].toString()
                userData.remove("username")
                userData.put("username", response.getString("username"))
                UserModel.isLoggedIn = true
                UserModel.username = response.getString("username")

                // Deactivate the previous local user when the email belongs to another one
                if (currentUsername != response.getString("username")) {
                    deactivateUser(currentUsername)
                }

                loadApp()
            }

            override fun onError(anError: ANError) {
                // Lookup failed: link the current user to this email
                linkUserAccount(email)
            }
        })
    }

    /**
     * Runs without waiting: both outcomes are ignored and loading goes on.
     */
    private fun deactivateUser(username: String) {
        api.deactivateUser(username)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onError(anError: ANError?) {}
                override fun onResponse(response: JSONObject){}
            })
    }

    /**
     * Links the email to the current username. A 400 shows a toast and leaves the user logged out.
     * Any other error still marks the user as logged in. loadApp runs in every case.
     */
    private fun linkUserAccount(email: String) {
        api.linkUserAccount(email, UserModel.username, SignUpFrom.GOOGLE)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    UserModel.isLoggedIn = true
                    UserModel.username = userData.getString("username")
                    loadApp()
                }

                override fun onError(anError: ANError?) {
                    if (anError != null && anError.errorCode == 400) {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.linkingError),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        UserModel.isLoggedIn = true
                        UserModel.username = userData.getString("username")
                    }
                    loadApp()
                }
            })
    }

    /**
     * An email that reads "null", whether a JSON null or that text, means no account is linked, so
     * the daily check decides whether to ask for sign-in. Any other email marks the user as logged
     * in.
     */
    private fun getLoginInfo(username: String) {
        addProgress(10)

        api.getLoginInfo(username).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                if (response.getString("email") == "null") {
                    checkFirstLoginToday(username)
                } else {
                    UserModel.isLoggedIn = true
                    loadApp()
                }
            }

            override fun onError(anError: ANError) {
                // handleError acts on 400, 401 and 500 only; any other failure, such as no network,
                // shows the retry dialog instead of leaving the loading screen up.
                when (anError.errorCode) {
                    400, 401, 500 -> errorHandler.handleError(this@MainActivity, anError.errorCode)
                    else -> errorHandler.displayError(anError.errorCode, this@MainActivity)
                }
            }
        })
    }

    /**
     * Only a "true" response, in any case, opens Google sign-in directly, with no popup. Anything
     * else loads the app.
     */
    private fun checkFirstLoginToday(username: String) {
        addProgress(10)

        api.isFirstLoginToday(username).getAsString(object : StringRequestListener {
            override fun onResponse(response: String) {
                if (java.lang.Boolean.parseBoolean(response)) {
                    isFirstLoginToday = true
                    googleLogin()
                } else {
                    loadApp()
                }
            }

            override fun onError(anError: ANError?) {
                errorHandler.displayError(anError?.errorCode ?: 0, this@MainActivity)
            }
        })
    }

    /**
     * Offered only after registering a new user: the first callback starts Google sign-in, and the
     * second loads the app without it.
     */
    private fun popupGoogleLogin() {
        val txt = getString(R.string.popupGoogleLoginMessage)
        UIHelper.showAlertDialog(this, txt, DialogType.YES_NO, {
            googleLogin()
        }, {
            loadApp()
        })
    }

    /**
     * Keeps the last path segment: "/ref/ABC" splits into "", "ref", "ABC" and stores "ABC". A
     * trailing slash, as in "/ref/", stores an empty string.
     */
    private fun loadReferral(data: Uri?) {
        val referralCode: String? = data?.path?.split("/")?.get(data.path?.split("/")?.size!! - 1)

        val editor = prefs.edit()
        editor.putString("referralCode", referralCode)
        editor.apply()
    }

    /**
     * Common exit of the force-update and Play-update checks: it re-enables back and moves on to
     * the privacy prompt.
     */
    private fun handleAfterUpdate() {
        this.disableBackButton = false
        promptPrivacyPolicy()
    }

    /**
     * Called from onDestroy and before exiting for maintenance; it removes the listener registered
     * in onCreate.
     */
    fun detachDatabaseListener() {
        maintenanceRef.removeEventListener(maintenanceListener)
    }

}
