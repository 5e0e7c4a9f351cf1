/*
 * Runs a three-step winner form (entry, review, final) in one frame container, showing it only
 * after the server says the current user won a tournament and has not yet submitted. The fragments
 * report back through their listener interfaces. Next passes the entered values to the review
 * step, Back returns to the entry step, and OK on the final step closes the activity. Submit
 * uploads the chosen image behind a progress dialog, then sends the user's details with the
 * returned URL, and shows the final step only when both requests succeed. currentIndex records the
 * visible step so the system back key can leave the review step without closing the activity.
 */
package com.branenex.penaltystrike

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.branenex.penaltystrike.ApiGateway.Api
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.UploadFragment
import com.branenex.penaltystrike.Fragments.WinnerFinalFragment
import com.branenex.penaltystrike.Fragments.WinnerFormFragment
import com.branenex.penaltystrike.Fragments.WinnerReviewFragment
import com.branenex.penaltystrike.Helpers.MaintenanceHelper
import java.io.File
import org.json.JSONObject

class FormActivity : AppCompatActivity(), WinnerFormFragment.Listener, WinnerReviewFragment.Listener, WinnerFinalFragment.Listener {

    /**
     * Passed with the storage permission request so the answer can be matched in
     * onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST_CODE = 9015
    private lateinit var maintenanceHelper: MaintenanceHelper
    private lateinit var winnerFormFragment: WinnerFormFragment
    private lateinit var winnerReviewFragment: WinnerReviewFragment
    private lateinit var winnerFinalFragment: WinnerFinalFragment
    internal lateinit var uploadFragment: UploadFragment
    /**
     * Read from the winner response and sent back with the user details on submit, so it stays 0
     * unless the form was shown.
     */
    internal var tournamentId = 0
    internal val api = Api(this)
    /**
     * Step in the frame: 1 entry, 2 review, 3 final. It is set only by updateFragment and starts
     * at 1 because the entry fragment is added first.
     */
    private var currentIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        maintenanceHelper = MaintenanceHelper(this)
        winnerFormFragment = WinnerFormFragment(this, this)
        winnerReviewFragment = WinnerReviewFragment(this)
        winnerFinalFragment = WinnerFinalFragment()

        // The frame stays empty until this answer arrives, because the entry fragment is added
        // only in the success branch.
        api.getTournamentWinner(UserModel.username).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                val isWinner = response.getBoolean("isTournamentWinner")
                val hasFilledForm = response.getBoolean("hasFilledForm")

                // Non-winners leave silently and winners who already submitted get a toast before
                // leaving. Only the remaining case reads tournamentId and shows the form.
                if (!isWinner) {
                    finish()
                } else if (hasFilledForm) {
                    Toast.makeText(this@FormActivity, getString(R.string.hasFilledWinnerForm), Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    tournamentId = response.getInt("tournamentId")
                    // The allowing-state-loss commit avoids the exception a plain commit throws
                    // when the callback lands after the activity state was saved.
                    supportFragmentManager.beginTransaction().add(R.id.frame, winnerFormFragment).commitAllowingStateLoss()
                }
            }

            override fun onError(anError: ANError?) {
                Toast.makeText(this@FormActivity, getString(R.string.genericError), Toast.LENGTH_LONG).show()
                finish()
            }
        })
    }

    override fun onBackPressed() {
        // Only the review step intercepts back and returns to entry. Other steps use the default
        // handling, which closes the activity because no transaction is added to the back stack.
        if (currentIndex == 2) {
            onBackClick()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The permission result is not acted upon here
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        maintenanceHelper.detach()
    }

    override fun onNextClick(name: String, phone: String, ktp: String, filePath: String) {
        // Values travel as arguments of the single reused review fragment, so each Next replaces
        // the previous set.
        val bundle = Bundle()
        bundle.putString("name", name)
        bundle.putString("phone", phone)
        bundle.putString("ktp", ktp)
        bundle.putString("filePath", filePath)
        winnerReviewFragment.arguments = bundle
        updateFragment(2)
    }

    /**
     * Returns true only when both read and write storage are granted. Otherwise it starts the
     * system prompt and returns false immediately, so the caller must try again after the user
     * answers.
     */
    override fun hasPermissions(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
            return false
        }
    }

    override fun onBackClick() {
        updateFragment(1)
    }

    override fun onSubmitClick(name: String, phone: String, ktp: String, filePath: String) {
        // A new dialog is created for each submit and made non-cancelable so the user cannot
        // dismiss it mid-upload. The callbacks below use this field to update and close it.
        uploadFragment = UploadFragment(this)
        uploadFragment.isCancelable = false
        uploadFragment.retainInstance = true
        uploadFragment.showNow(supportFragmentManager, "fragment_upload")

        AndroidNetworking
                .upload(System.getProperty("penaltystrike.uploadUrl") ?: "https://games-studio.example/script/upload.php")
                .addMultipartFile("image", File(filePath).absoluteFile)
                .addMultipartParameter("username", UserModel.username)
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener { bytesUploaded, totalBytes ->
                    val percentage = bytesUploaded * 100 / totalBytes
                    uploadFragment.updateProgressBar(percentage.toInt())
                }
                .getAsString(object : StringRequestListener {
                    // The upload script answers with the stored file's URL, empty on failure
                    override fun onResponse(url: String) {
                        if (url.isNotEmpty()) {
                            // The second request stores the details with the uploaded image URL,
                            // and the final step appears only if it succeeds.
                            api.updateUserDetail(tournamentId, name, phone, ktp, url)
                                    .getAsJSONObject(object: JSONObjectRequestListener {
                                        override fun onResponse(response: JSONObject) {
                                            // Every outcome path of both requests dismisses the
                                            // dialog, so a failure leaves the review step visible
                                            // for another attempt.
                                            uploadFragment.dismissAllowingStateLoss()
                                            updateFragment(3)
                                        }

                                        override fun onError(anError: ANError?) {
                                            uploadFragment.dismissAllowingStateLoss()
                                            Toast.makeText(this@FormActivity, getString(R.string.genericError), Toast.LENGTH_LONG).show()
                                        }
                                    })
                        } else {
                            uploadFragment.dismissAllowingStateLoss()
                            Toast.makeText(this@FormActivity, getString(R.string.uploadError), Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onError(anError: ANError) {
                        uploadFragment.dismissAllowingStateLoss()
                        Toast.makeText(this@FormActivity, getString(R.string.uploadError), Toast.LENGTH_LONG).show()
                    }
                })

    }

    override fun onOKClick() {
        finish()
    }

    /**
     * Any index other than 1 or 2 shows the final step. Replace swaps out whatever is in the
     * frame, so only one step is ever attached.
     */
    internal fun updateFragment(index: Int) {
        var fragment: Fragment

        when (index) {
            1 -> fragment = winnerFormFragment
            2 -> fragment = winnerReviewFragment
            else -> fragment = winnerFinalFragment
        }
        currentIndex = index
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_anim, R.anim.fade_out_anim)
                .replace(R.id.frame, fragment).commitAllowingStateLoss()
    }
}
