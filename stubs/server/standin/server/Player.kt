// Stand-in game server for tests and local runs (not the real service): per-player state, public vars for tests.
package standin.server

/** One balance change. mode 1 = classic, 2 = tournament; source is a TransactionSource code. */
data class Transaction(val time: Long, val amount: Int, val source: Int, val mode: Int, val multiplier: Double = 1.0)

data class MiniGameProgress(var remainingChance: Int, var highScore: Int = 0)

data class WinnerForm(
    val tournamentId: Int,
    val fullName: String,
    val mobileNo: String,
    val ktp: String,
    val filePath: String,
)

/**
 * A player's whole state. Change it only while holding the server's lock (StandInServer.player hands out the live
 * object; a test that changes it between requests is fine).
 */
class Player(var username: String) {
    var deviceId: String? = null
    var email: String? = null
    /** A deactivated player counts as unknown to every call. */
    var active: Boolean = true
    /** Another code that refers to this player, beside the username. */
    var referralCode: String? = null

    var classicCoin: Double = 0.0
    var tournamentCoin: Double = 0.0
    var ticket: Double = 0.0
    var luckyDraw: Double = 0.0
    /** Multiplier type (e.g. "MultiplierX2_30Min") to the amount owned. */
    val multipliers: MutableMap<String, Int> = linkedMapOf()
    /** The active multiplier's family (e.g. "MultiplierX2"), "" when none has been used. */
    var activeMultiplierType: String = ""
    /** Epoch millis; the multiplier is active while this is in the future. */
    var activeMultiplierEnd: Long = 0L

    var classicTotalCoinWon: Double = 0.0
    var tournamentTotalCoinWon: Double = 0.0
    /** Classic winnings not yet shown to the player; GetUserInfo reports it once, then clears it. */
    var classicWinningCoin: Double = 0.0
    /** Id of the tournament the player used a ticket on. */
    var registeredTournamentId: Int? = null
    /** Id of a tournament this player won (GetTournamentWinner). */
    var wonTournamentId: Int? = null
    var winnerForm: WinnerForm? = null

    val readAnnouncements: MutableSet<Int> = linkedSetOf()
    /** Reward row name to the time of its last claim (epoch millis). */
    val rewardClaims: MutableMap<String, Long> = linkedMapOf()
    val claimedTasks: MutableSet<Int> = linkedSetOf()
    /** Redeemed coupon codes, upper case. */
    val redeemedCodes: MutableSet<String> = linkedSetOf()
    /** Username of the player whose code this one used. */
    var referredBy: String? = null
    /** How many players used this player's code. */
    var referralCount: Int = 0
    val transactions: MutableList<Transaction> = mutableListOf()
    val miniGames: MutableMap<Int, MiniGameProgress> = linkedMapOf()

    /** UTC days ("yyyy-MM-dd") the player showed up on. */
    val loginDays: MutableSet<String> = linkedSetOf()
    /** The UTC day IsFirstLoginToday last answered true on. */
    var firstLoginCheckedDay: String? = null
    var gamesPlayed: Int = 0
    var purchases: Int = 0
    var conversions: Int = 0
    var adDay: String? = null
    var adsToday: Int = 0
    val deviceTokens: MutableList<String> = mutableListOf()
}
