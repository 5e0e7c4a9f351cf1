// Stand-in game server for tests and local runs (not the real service): the shape of its seed file, data.json.
package standin.server

import com.google.gson.Gson
import java.io.File

/** A reward line: type is an item code (1 ticket, 2 classic coin, 4 tournament coin, 5/6 multipliers, 7 lucky draw). */
class SeedReward(val type: Int = 0, val amount: Int = 0)

class SeedStart(
    val classicCoin: Double = 0.0,
    val tournamentCoin: Double = 0.0,
    val ticket: Double = 0.0,
    val luckyDraw: Double = 0.0,
    val multipliers: Map<String, Int>? = null,
)

class SeedMultiplierKind(val type: String = "", val description: String = "", val minutes: Int = 0, val rewardType: Int = 0)

class SeedTransaction(val hours: Double = 0.0, val amount: Int = 0, val source: Int = 0, val mode: Int = 1, val multiplier: Double = 1.0)

class SeedMiniGameProgress(val remainingChance: Int? = null, val highScore: Int = 0)

class SeedPlayer(
    val username: String = "",
    val deviceId: String? = null,
    val email: String? = null,
    val referralCode: String? = null,
    val classicCoin: Double = 0.0,
    val tournamentCoin: Double = 0.0,
    val ticket: Double = 0.0,
    val luckyDraw: Double = 0.0,
    val multipliers: Map<String, Int>? = null,
    val classicTotalCoinWon: Double = 0.0,
    val tournamentTotalCoinWon: Double = 0.0,
    val tournamentRegistered: Boolean = false,
    val classicWinningCoin: Double = 0.0,
    val readAnnouncements: List<Int>? = null,
    val gamesPlayed: Int = 0,
    val miniGames: Map<String, SeedMiniGameProgress>? = null,
    val transactions: List<SeedTransaction>? = null,
    val wonTournamentId: Int? = null,
)

class SeedTournament(
    val id: Int = 0,
    val startHours: Double = 0.0,
    val endHours: Double = 0.0,
    val times: List<List<Double>>? = null,
)

class SeedPrizes(val classic: List<Double>? = null, val tournament: List<Double>? = null)

class SeedShopItem(val type: String = "", val value: String = "", val description: String = "")

class SeedConvert(val id: String = "", val fromType: Int = 0, val fromValue: Double = 0.0, val item: List<SeedShopItem>? = null)

class SeedPurchase(
    val id: Int = 0,
    val price: Double = 0.0,
    val actualPrice: Double = 0.0,
    val discount: Double = 0.0,
    val sku: String = "",
    val item: List<SeedShopItem>? = null,
)

class SeedShop(
    val convert: List<SeedConvert>? = null,
    val bundle: List<SeedPurchase>? = null,
    val coin: List<SeedPurchase>? = null,
    val ticket: List<SeedPurchase>? = null,
    val multiplier: List<SeedPurchase>? = null,
)

/** kind is "hourly" (claimable once an hour) or "daily" (once a UTC day). */
class SeedRewardRow(
    val name: String = "",
    val kind: String = "daily",
    val rewards: List<SeedReward>? = null,
    val description: Map<String, String>? = null,
)

class SeedTask(
    val id: Int = 0,
    val type: Int = 0,
    val target: Int = 0,
    val rewards: List<SeedReward>? = null,
    val description: Map<String, String>? = null,
)

class SeedTaskGroup(val key: String = "", val message: Map<String, String>? = null, val tasks: List<SeedTask>? = null)

class SeedAnnouncement(
    val id: Int = 0,
    val priority: Boolean = false,
    val hours: Double = 0.0,
    val image: String = "",
    val title: Map<String, String>? = null,
    val summary: Map<String, String>? = null,
    val text: Map<String, String>? = null,
)

class SeedRule(val minScore: Int = 0, val rewards: List<SeedReward>? = null)

class SeedMiniGame(
    val id: Int = 0,
    val name: String = "",
    val page: String = "",
    val image: String = "",
    val logo: String = "",
    val maxChance: Int = 0,
    val rewards: List<SeedReward>? = null,
    val rewardRules: List<SeedRule>? = null,
)

class SeedCoupon(val code: String = "", val rewards: List<SeedReward>? = null, val expiresHours: Double? = null, val maxRedemptions: Int? = null)

class SeedReferral(val referee: List<SeedReward>? = null, val referrer: List<SeedReward>? = null)

class SeedAdReward(val rewards: List<SeedReward>? = null, val dailyLimit: Int = 0)

class SeedImage(val color: String = "#888888", val width: Int = 8, val height: Int = 8)

class SeedMaintenance(val enabled: Boolean = false, val startHours: Double = 0.0, val endHours: Double = 0.0)

class SeedData(
    val newPlayer: SeedStart? = null,
    val multiplierKinds: List<SeedMultiplierKind>? = null,
    val players: List<SeedPlayer>? = null,
    val tournament: SeedTournament? = null,
    val prizes: SeedPrizes? = null,
    val shop: SeedShop? = null,
    val rewards: List<SeedRewardRow>? = null,
    val taskGroups: List<SeedTaskGroup>? = null,
    val announcements: List<SeedAnnouncement>? = null,
    val miniGames: List<SeedMiniGame>? = null,
    val coupons: List<SeedCoupon>? = null,
    val referral: SeedReferral? = null,
    val adReward: SeedAdReward? = null,
    val images: Map<String, SeedImage>? = null,
    val maintenance: SeedMaintenance? = null,
    val remoteConfig: Map<String, Any?>? = null,
) {
    companion object {
        fun load(file: File): SeedData {
            require(file.isFile) { "stand-in server: seed file not found: ${file.absolutePath}" }
            return Gson().fromJson(file.readText(Charsets.UTF_8), SeedData::class.java)
        }
    }
}
