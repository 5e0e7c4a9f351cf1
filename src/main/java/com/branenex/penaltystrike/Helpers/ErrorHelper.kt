/*
 * Turns HTTP error codes into recovery steps: 400 and 401 delete the stored userdata.json and
 * relaunch MainActivity, while 500 shows a blocking dialog with a traceable error code.
 * Relaunching schedules MainActivity through AlarmManager and then ends the process, so Retry,
 * Quit and the user-data path all terminate the current process.
 */
package com.branenex.penaltystrike.Helpers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.MainActivity
import com.branenex.penaltystrike.R

import java.io.File

import kotlin.system.exitProcess

class ErrorHelper {
    /**
     * Codes other than 400, 401 and 500 match no branch, and nothing happens.
     */
    fun handleError(context: Context, errorCode: Int){
        when(errorCode){
            401 ->{
                errorUserNotFound(context)
                return
            }
            400 ->{
                errorUserNotFound(context)
                return
            }
            500 -> displayError(errorCode, context)
        }
    }

    fun displayError(errorCode: Int, context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_alert, null)
        val builder = AlertDialog.Builder(context, R.style.popupDialog)
        builder.setView(view)
        // Because the dialog is not cancelable, back presses and outside taps cannot close it, and
        // the user must pick Retry or Quit.
        builder.setCancelable(false)
        val dialog = builder.create()

        val btnRetry = view.findViewById<Button>(R.id.btnRetry)
        val btnQuit = view.findViewById<Button>(R.id.btnQuit)
        
        val txtErrorCode = view.findViewById<TextView>(R.id.txtErrorCode)

        txtErrorCode.visibility = View.VISIBLE
        txtErrorCode.text = context.getString(R.string.errorCode, generateErrorCode(errorCode))

        dialog.show()
        btnQuit.setOnClickListener {
            exitProcess(0)
        }
        btnRetry.setOnClickListener{
            dialog.dismiss()
            restartApp(context)
        }
    }

    /**
     * Joins the username, HTTP code and epoch seconds with dashes. For example, user abc with code
     * 500 at second 1234 gives abc-500-1234. An empty username is replaced by a fixed run of
     * zeros.
     */
    private fun generateErrorCode(httpCode: Int) : String{
        val instant = System.currentTimeMillis() / 1000L
        var username = UserModel.username;
        if(username.count() == 0)
            username = "0000000000";
        return "$username-$httpCode-$instant"
    }

    private fun errorUserNotFound(context: Context) {
        val path = context.applicationInfo.dataDir + File.separator + "userdata.json"
        val file = File(path)
        file.delete()
        restartApp(context)
    }

    private fun restartApp(context: Context) {
        val mainIntent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 1, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm must be set before exitProcess, which never returns. It fires 500 ms later and
        // starts MainActivity in a fresh process. FLAG_CANCEL_CURRENT replaces any pending intent
        // already held for request code 1.
        alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 500] = pendingIntent
        exitProcess(0)
    }
}
