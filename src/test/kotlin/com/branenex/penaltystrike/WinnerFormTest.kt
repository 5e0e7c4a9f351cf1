/*
 * Walks the champion from the lobby's winner sticky through the winner form, its review and the
 * upload of an ID photo, and checks what the test server then stores. openFormFromTheLobby
 * launches the form from the intent the sticky starts. reachReview grants storage access, fills
 * the three fields, picks a small PNG and goes on to the review, and most tests build on that
 * state. Other tests cover a form that is stopped or restored mid-way, a refused upload, a missing
 * permission or photo, and players who may not fill the form.
 */
package com.branenex.penaltystrike

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.server.WinnerForm
import java.io.File
import java.net.ServerSocket
import java.net.URL

class WinnerFormTest : AppTest() {

    /** The champion taps the lobby's winner sticky; the form activity it starts is opened. */
    private fun openFormFromTheLobby(): ActivityController<FormActivity> {
        val lobby = lobbyWithAnnouncementRead("champion").get()
        assertTrue(idle { runCatching { view<TextView>(R.id.lblSticky) }.isSuccess })
        assertEquals(string(R.string.stickyTournamentWinner), view<TextView>(R.id.lblSticky).text.toString())
        view<View>(R.id.lblSticky).performClick()
        // The tap only starts an intent, so the test reads it back and launches that same intent
        // itself.
        val intent = nextStarted(lobby)!!
        assertEquals(FormActivity::class.java.name, intent.component!!.className)
        val form = launch(FormActivity::class.java, intent)
        assertTrue(idle { runCatching { view<View>(R.id.edtName) }.isSuccess })
        return form
    }

    private fun fill(name: String, phone: String, ktp: String) {
        view<EditText>(R.id.edtName).setText(name)
        view<EditText>(R.id.edtPhone).setText(phone)
        view<EditText>(R.id.edtKtp).setText(ktp)
    }

    /** Picks [photo] in the picker the photo button starts. */
    private fun pickPhoto(form: FormActivity, photo: File) {
        view<View>(R.id.btnPhoto).performClick()
        val pick = nextStarted(form)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The picker's answer is handed back as an OK result that carries the file's URI.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle(300) { false }
    }

    private fun photo(): File = File(context.cacheDir, "ktp.png").apply {
        // An 8 by 8 PNG in the cache dir; its bytes are later compared with what the server keeps.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Fills the form, picks a photo and goes on to the review. */
    private fun reachReview(form: FormActivity, photo: File) {
        // Without these grants the photo button asks for permission instead of starting the
        // picker, as the permission test shows.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        fill("Budi Santoso", "081234567890", "3171234567890001")
        pickPhoto(form, photo)
        assertEquals(photo.name, view<TextView>(R.id.txtFileName).text.toString())
        view<View>(R.id.btnNext).performClick()
        assertTrue(idle { runCatching { view<View>(R.id.btnSubmit) }.isSuccess })
    }

    @Test
    fun theChampionFillsReviewsAndSendsTheFormWithTheirPhoto() {
        val form = openFormFromTheLobby().get()
        val photo = photo()
        reachReview(form, photo)
        assertEquals("Budi Santoso", view<TextView>(R.id.txtName).text.toString())
        assertEquals("081234567890", view<TextView>(R.id.txtPhone).text.toString())
        assertEquals("3171234567890001", view<TextView>(R.id.txtKtp).text.toString())

        // Back from the review must return to the form, and going on again must reach the review
        // once more.
        view<View>(R.id.btnBack).performClick()
        assertTrue(idle { runCatching { view<View>(R.id.btnNext) }.isSuccess })
        fill("Budi Santoso", "081234567890", "3171234567890001")
        view<View>(R.id.btnNext).performClick()
        assertTrue(idle { runCatching { view<View>(R.id.btnSubmit) }.isSuccess })

        view<View>(R.id.btnSubmit).performClick()
        assertTrue(waitForText(string(R.string.winnerFinalMessage)))
        val saved = server.player("champion")!!.winnerForm!!
        assertEquals(listOf(1, "Budi Santoso", "081234567890", "3171234567890001"),
            listOf(saved.tournamentId, saved.fullName, saved.mobileNo, saved.ktp))
        // The stored path must lie under the server's uploads, and fetching it must give back the
        // photo's exact bytes.
        assertTrue(saved.filePath, saved.filePath.startsWith("${server.baseUrl}/uploads/"))
        assertArrayEquals(photo.readBytes(), URL(saved.filePath).readBytes())

        view<View>(R.id.btnOk).performClick()
        // OK on the final message finishes the form.
        assertTrue(form.isFinishing)
    }

    @Test
    fun aFormSentJustBeforeTheAppGoesToTheBackgroundIsSavedAndShownDoneOnReturn() {
        val formController = openFormFromTheLobby()
        reachReview(formController.get(), photo())
        view<View>(R.id.btnSubmit).performClick()
        // The submit is still running when the activity pauses, saves its state and stops. The
        // server gets the form while the activity is stopped, and the final message must appear
        // once it resumes.
        formController.pause().saveInstanceState(Bundle()).stop()
        assertTrue(idle { server.player("champion")!!.winnerForm != null })
        idle(500) { false }
        formController.restart().resume()
        assertTrue(waitForText(string(R.string.winnerFinalMessage)))
    }

    @Test
    fun theFormNeedsStoragePermissionEveryFieldAndAPhoto() {
        val form = openFormFromTheLobby().get()
        fill("Budi Santoso", "081234567890", "3171234567890001")
        view<View>(R.id.btnPhoto).performClick()
        // Without the grants the tap starts a permission request and nothing after it, so no
        // picker opens.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(form)!!.action)
        assertNull(nextStarted(form))

        // No photo was picked, so going on gives the incomplete-form toast and no review.
        view<View>(R.id.btnNext).performClick()
        assertEquals(string(R.string.formIncomplete), ShadowToast.getTextOfLatestToast())
        assertTrue(runCatching { view<View>(R.id.btnSubmit) }.isFailure)
    }

    @Test
    fun aFailedUploadSavesNothingAndStaysOnTheReview() {
        val form = openFormFromTheLobby().get()
        reachReview(form, photo())
        // Once the player is inactive the upload fails: nothing is saved and the review keeps its
        // submit button.
        server.player("champion")!!.active = false
        view<View>(R.id.btnSubmit).performClick()
        assertTrue(idle { ShadowToast.getTextOfLatestToast() == string(R.string.uploadError) })
        assertNull(server.player("champion")!!.winnerForm)
        assertFalse(shown(string(R.string.winnerFinalMessage)))
        assertTrue(view<View>(R.id.btnSubmit).isShown)
    }

    @Test
    fun aNonWinnerAndAWinnerWhoFilledTheFormLeaveAtOnce() {
        loadPlayer("player1")
        val notWinner = launch(FormActivity::class.java).get()
        // player1 is not the winner, so the form closes without any toast.
        assertTrue(idle { notWinner.isFinishing })
        assertEquals(0, ShadowToast.shownToastCount())

        returningPlayer("champion")
        // A form already stored for the champion makes the form close with the already-filled
        // toast.
        server.player("champion")!!.winnerForm = WinnerForm(1, "Budi", "0812", "3171", "${server.baseUrl}/uploads/1/ktp.png")
        val filled = launch(FormActivity::class.java).get()
        assertTrue(idle { filled.isFinishing })
        assertEquals(string(R.string.hasFilledWinnerForm), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFormShownWhenItIsRestoredStillGoesOnToTheReview() {
        // The form is restored before anything is typed, and the rebuilt form must still get
        // through to the review.
        val form = restore(openFormFromTheLobby()).get()
        reachReview(form, photo())
        assertEquals("Budi Santoso", view<TextView>(R.id.txtName).text.toString())
    }

    @Test
    fun theUploadShownWhenTheFormIsRestoredComesBackWithIt() {
        val form = openFormFromTheLobby()
        reachReview(form.get(), photo())
        // An upload address that takes the photo and never answers keeps the upload running.
        ServerSocket(0).use { slow ->
            System.setProperty("penaltystrike.uploadUrl", "http://127.0.0.1:${slow.localPort}/upload")
            view<View>(R.id.btnSubmit).performClick()
            assertEquals(string(R.string.percentage, 0), view<TextView>(R.id.textUpload).text.toString())

            // After the restore the progress text must still read 0 percent, so the running
            // upload's progress is rebuilt with the activity.
            restore(form)
            assertEquals(string(R.string.percentage, 0), view<TextView>(R.id.textUpload).text.toString())
        }
    }
}
