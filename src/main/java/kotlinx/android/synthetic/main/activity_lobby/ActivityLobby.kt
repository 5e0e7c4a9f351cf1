// The views of activity_lobby that LobbyActivity reaches by name, each found by its id.
package kotlinx.android.synthetic.main.activity_lobby

import android.app.Activity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.branenex.penaltystrike.R


/**
 * Each getter calls findViewById every time it is read and caches nothing, so the value always
 * comes from the activity's current content view. Because the declared type is non-null, a read
 * before setContentView, or on a layout without this id, throws instead of returning null.
 */
val Activity.btnPlay1: ImageButton get() = findViewById(R.id.btnPlay1)
val Activity.btnPlay2: ImageButton get() = findViewById(R.id.btnPlay2)
val Activity.btnLogin: ImageButton get() = findViewById(R.id.btnLogin)
val Activity.btnLeaderboard: ImageButton get() = findViewById(R.id.btnLeaderboard)
val Activity.btnSettings: ImageButton get() = findViewById(R.id.btnSettings)
val Activity.btnAnnouncement: ImageButton get() = findViewById(R.id.btnAnnouncement)
/**
 * The receiver is any Activity, not only the lobby, so these names compile on any screen. They
 * resolve only where the current layout holds these ids.
 */
val Activity.btnAds: ImageButton get() = findViewById(R.id.btnAds)
val Activity.btnPromotion: ImageButton get() = findViewById(R.id.btnPromotion)
val Activity.btnInventory: ImageButton get() = findViewById(R.id.btnInventory)
val Activity.btnTournamentSchedule: ImageButton get() = findViewById(R.id.btnTournamentSchedule)

val Activity.imgMiniGame: ImageView get() = findViewById(R.id.imgMiniGame)
val Activity.imgTournamentLogo: ImageView get() = findViewById(R.id.imgTournamentLogo)
val Activity.imgFlash: ImageView get() = findViewById(R.id.imgFlash)
val Activity.imgFlash2: ImageView get() = findViewById(R.id.imgFlash2)
val Activity.gifShine: ImageView get() = findViewById(R.id.gifShine)
val Activity.imgRank: ImageView get() = findViewById(R.id.imgRank)
val Activity.imgCoinTournament: ImageView get() = findViewById(R.id.imgCoinTournament)

/**
 * The result is cast to the declared type, so an id whose view is of another class fails when
 * read.
 */
val Activity.lytTournament: ConstraintLayout get() = findViewById(R.id.lytTournament)

/**
 * These tournament texts, like the views above, are looked up again on every read. Reading them
 * repeatedly in a tight loop searches the view tree each time.
 */
val Activity.txtPrizes: TextView get() = findViewById(R.id.txtPrizes)
val Activity.txtEndDate: TextView get() = findViewById(R.id.txtEndDate)
val Activity.txtEndTime: TextView get() = findViewById(R.id.txtEndTime)
val Activity.txtStartDate: TextView get() = findViewById(R.id.txtStartDate)
val Activity.txtStartTime: TextView get() = findViewById(R.id.txtStartTime)
val Activity.txtCurrentRank: TextView get() = findViewById(R.id.txtCurrentRank)
val Activity.txtCoinTournament: TextView get() = findViewById(R.id.txtCoinTournament)
