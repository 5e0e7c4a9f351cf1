// Stand-in game server for tests and local runs (not the real service): the game rules behind each API call.
package standin.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** An answer with a non-2xx status and the body {"StatusCode":status,"Message":message}. */
class ApiError(val status: Int, override val message: String) : RuntimeException(message)

/** Plain text answer (IsFirstLoginToday). */
internal class TextReply(val text: String)

/** The username cipher the app uses: AES/CBC/PKCS5Padding, fixed key and IV, standard Base64. */
internal object UsernameCrypto {
    private val key = SecretKeySpec("PenaltyStrikeKey".toByteArray(Charsets.UTF_8), "AES")
    private val iv = IvParameterSpec("PenaltyStrike-IV".toByteArray(Charsets.UTF_8))

    fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(text: String): String? = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        String(cipher.doFinal(Base64.getDecoder().decode(text.filterNot { it.isWhitespace() })), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }
}

internal object Dates {
    private val zoned = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC)
    private val plain = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
    private val dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)
    private val human = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC)

    /** "2026-12-17T15:00:00 UTC" — GetUserInfo, ConsumeItem, nextClaim. */
    fun zoned(ms: Long): String = zoned.format(Instant.ofEpochMilli(ms))
    /** "2026-12-17T15:00:00" (UTC) — the lists. */
    fun plain(ms: Long): String = plain.format(Instant.ofEpochMilli(ms))
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
    fun day(ms: Long): String = dayFormat.format(Instant.ofEpochMilli(ms))
    fun human(ms: Long): String = human.format(Instant.ofEpochMilli(ms))
}

/** Lenient reader of a request body: numbers may come as strings and the other way round. */
internal class Body(private val json: JsonObject) {
    private fun el(name: String): JsonElement? = json.get(name)?.takeUnless { it.isJsonNull }

    fun str(name: String): String? = el(name)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun reqStr(name: String): String = str(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "Missing $name.")
    fun intOrNull(name: String): Int? = str(name)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
    fun reqInt(name: String): Int = intOrNull(name) ?: throw ApiError(400, "Missing or bad $name.")
    fun bool(name: String, default: Boolean): Boolean = str(name)?.trim()?.lowercase()?.let { it == "true" || it == "1" } ?: default
}

internal class TournamentState(val id: Int, val start: Long, val end: Long, val times: List<Pair<Long, Long>>)

/** All state and rules. Every public method runs under the server's lock. */
internal class Game(private val seed: SeedData, val startTime: Long) {
    private val hour = 3_600_000L
    val players: MutableMap<String, Player> = linkedMapOf()
    val tournament: TournamentState?
    private val kinds: List<SeedMultiplierKind> = seed.multiplierKinds.orEmpty()
    private val couponUses: MutableMap<String, Int> = hashMapOf()
    private val usedPurchaseTokens: MutableSet<String> = hashSetOf()
    private var guestCounter = 0

    init {
        val t = seed.tournament
        tournament = if (t == null || t.id == 0) null else TournamentState(
            t.id, at(t.startHours), at(t.endHours),
            t.times.orEmpty().filter { it.size >= 2 }.map { at(it[0]) to at(it[1]) })
        for (sp in seed.players.orEmpty()) players[sp.username] = seedPlayer(sp)
    }

    private fun at(hours: Double): Long = startTime + (hours * hour).toLong()
    private fun now(): Long = System.currentTimeMillis()

    private fun seedPlayer(sp: SeedPlayer): Player = Player(sp.username).apply {
        deviceId = sp.deviceId
        email = sp.email
        referralCode = sp.referralCode
        classicCoin = sp.classicCoin
        tournamentCoin = sp.tournamentCoin
        ticket = sp.ticket
        luckyDraw = sp.luckyDraw
        sp.multipliers?.let { multipliers.putAll(it) }
        classicTotalCoinWon = sp.classicTotalCoinWon
        tournamentTotalCoinWon = sp.tournamentTotalCoinWon
        classicWinningCoin = sp.classicWinningCoin
        if (sp.tournamentRegistered) registeredTournamentId = tournament?.id
        wonTournamentId = sp.wonTournamentId
        sp.readAnnouncements?.let { readAnnouncements.addAll(it) }
        gamesPlayed = sp.gamesPlayed
        sp.miniGames?.forEach { (id, mg) ->
            val game = seed.miniGames.orEmpty().firstOrNull { it.id.toString() == id }
            miniGames[id.toInt()] = MiniGameProgress(mg.remainingChance ?: game?.maxChance ?: 0, mg.highScore)
        }
        sp.transactions?.forEach { transactions += Transaction(at(it.hours), it.amount, it.source, it.mode, it.multiplier) }
        if (sp.classicWinningCoin > 0) transactions += Transaction(startTime - hour, sp.classicWinningCoin.toInt(), SRC_CLASSIC_WINNING, 1)
    }

    // ---------------------------------------------------------------- helpers

    private fun user(body: Body): Player {
        val enc = body.str("username") ?: throw ApiError(400, "Missing username.")
        val name = UsernameCrypto.decrypt(enc) ?: throw ApiError(400, "Bad username.")
        return players[name]?.takeIf { it.active } ?: throw ApiError(400, "Unknown username.")
    }

    private fun text(map: Map<String, String>?, language: String): String =
        map?.get(language) ?: map?.get("en-US") ?: map?.values?.firstOrNull() ?: ""

    private fun language(body: Body) = body.str("language")?.takeIf { it.isNotBlank() } ?: "en-US"

    private fun touch(p: Player) { p.loginDays += Dates.day(now()) }

    private fun kindByType(type: String) = kinds.firstOrNull { it.type.equals(type.trim(), ignoreCase = true) }
    private fun kindByCode(code: Int) = kinds.firstOrNull { it.rewardType == code }
    private fun family(type: String) = type.trim().substringBefore("_")

    /** Adds (or with a negative amount removes) an item and records a transaction for it. */
    private fun change(p: Player, code: Int, amount: Int, source: Int, multiplier: Double = 1.0) {
        if (amount == 0) return
        val mode = when (code) {
            ITEM_TICKET -> { p.ticket += amount; 2 }
            ITEM_COIN -> { p.classicCoin += amount; 1 }
            ITEM_TOURNAMENT_COIN -> { p.tournamentCoin += amount; 2 }
            ITEM_LUCKY_DRAW -> { p.luckyDraw += amount; 2 }
            else -> {
                val kind = kindByCode(code) ?: throw ApiError(400, "Unknown item type $code.")
                p.multipliers[kind.type] = (p.multipliers[kind.type] ?: 0) + amount
                2
            }
        }
        p.transactions += Transaction(now(), amount, source, mode, multiplier)
    }

    private fun itemCode(type: String): Int = when (type.trim().lowercase()) {
        "ticket" -> ITEM_TICKET
        "coin" -> ITEM_COIN
        "tournamentcoin" -> ITEM_TOURNAMENT_COIN
        "luckydraw" -> ITEM_LUCKY_DRAW
        else -> kindByType(type)?.rewardType ?: throw ApiError(400, "Unknown item type $type.")
    }

    private fun balanceOf(p: Player, code: Int): Double = when (code) {
        ITEM_TICKET -> p.ticket
        ITEM_COIN -> p.classicCoin
        ITEM_TOURNAMENT_COIN -> p.tournamentCoin
        ITEM_LUCKY_DRAW -> p.luckyDraw
        else -> (kindByCode(code)?.let { p.multipliers[it.type] } ?: 0).toDouble()
    }

    private fun rewardsJson(list: List<SeedReward>?) = list.orEmpty().map { linkedMapOf("type" to it.type, "amount" to it.amount) }

    fun inventory(p: Player): Map<String, Any?> {
        val mults = kinds.map {
            linkedMapOf("type" to it.type, "amount" to (p.multipliers[it.type] ?: 0).toDouble(), "description" to it.description)
        } + p.multipliers.filterKeys { t -> kinds.none { it.type == t } }.map { (t, n) ->
            linkedMapOf("type" to t, "amount" to n.toDouble(), "description" to "2x;30Min")
        }
        return linkedMapOf(
            "classicCoin" to p.classicCoin, "tournamentCoin" to p.tournamentCoin,
            "ticket" to p.ticket, "luckyDraw" to p.luckyDraw, "multiplier" to mults)
    }

    private fun activeMultiplier(p: Player): Map<String, Any?> {
        val active = p.activeMultiplierType.isNotEmpty() && p.activeMultiplierEnd > now()
        val end = if (active || p.activeMultiplierEnd > 0) p.activeMultiplierEnd else startTime - hour
        return linkedMapOf("dateEnd" to Dates.zoned(end), "type" to if (active) p.activeMultiplierType else "")
    }

    /** The tournament while it has not ended (it may not have started yet). */
    private fun currentTournament(): TournamentState? = tournament?.takeIf { it.end > now() }

    private fun classicRanking() = players.values.filter { it.active && it.classicTotalCoinWon > 0 }
        .sortedWith(compareByDescending<Player> { it.classicTotalCoinWon }.thenBy { it.username })

    private fun tournamentRanking(t: TournamentState) = players.values
        .filter { it.active && it.registeredTournamentId == t.id && it.tournamentTotalCoinWon > 0 }
        .sortedWith(compareByDescending<Player> { it.tournamentTotalCoinWon }.thenBy { it.username })

    private fun rankOf(list: List<Player>, p: Player) = list.indexOf(p) + 1

    private fun rewardClaimable(p: Player, row: SeedRewardRow, now: Long): Boolean {
        val last = p.rewardClaims[row.name] ?: return true
        return if (row.kind.equals("hourly", true)) last + hour <= now else Dates.day(last) != Dates.day(now)
    }

    private fun nonSummary(g: SeedTaskGroup) = g.tasks.orEmpty().filter { it.type != TASK_SUMMARY }

    private fun taskTarget(g: SeedTaskGroup, t: SeedTask) = if (t.type == TASK_SUMMARY) nonSummary(g).size else t.target

    private fun taskProgress(p: Player, g: SeedTaskGroup, t: SeedTask): Int = when (t.type) {
        TASK_SUMMARY -> nonSummary(g).count { it.id in p.claimedTasks }
        TASK_BET_COUNT -> p.gamesPlayed
        TASK_LOGIN_DAYS -> p.loginDays.size
        TASK_PURCHASE -> p.purchases
        TASK_COIN_TO_TICKET -> p.conversions
        TASK_REFERRAL -> p.referralCount
        else -> 0
    }

    private fun taskStatus(p: Player, g: SeedTaskGroup, t: SeedTask): Int = when {
        t.id in p.claimedTasks -> STATUS_CLAIMED
        taskProgress(p, g, t) >= taskTarget(g, t) -> STATUS_COMPLETED
        else -> STATUS_ACTIVE
    }

    /** Reward lists of everything the player could claim right now. */
    private fun claimables(p: Player): List<List<SeedReward>> {
        val now = now()
        val rows = seed.rewards.orEmpty().filter { rewardClaimable(p, it, now) }.map { it.rewards.orEmpty() }
        val tasks = seed.taskGroups.orEmpty().flatMap { g ->
            g.tasks.orEmpty().filter { taskStatus(p, g, it) == STATUS_COMPLETED }.map { it.rewards.orEmpty() }
        }
        return rows + tasks
    }

    private fun announcementsVisible() = seed.announcements.orEmpty().filter { at(it.hours) <= now() }

    private fun url(base: String, path: String) = if (path.isEmpty() || path.startsWith("http")) path else base + path

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun ok(vararg pairs: Pair<String, Any?>) = linkedMapOf(*pairs)

    // ---------------------------------------------------------------- the calls

    fun call(path: String, body: Body, base: String): Any = when (path) {
        "User/RegisterUser" -> registerUser(body)
        "User/GetUsernameByEmail" -> usernameByEmail(body)
        "User/LinkUserAccount" -> linkUserAccount(body)
        "User/GetLoginInfo" -> user(body).let { touch(it); ok("username" to it.username, "email" to (it.email ?: "null")) }
        "User/IsFirstLoginToday" -> isFirstLoginToday(body)
        "User/GetUserInfo" -> userInfo(body, base)
        "Game/GetFootballStrikeUrl" -> gameUrl(body, base)
        "User/GetRankingListByMode" -> rankingList(body)
        "User/AddUserDevice" -> user(body).let { p ->
            val token = body.str("token") ?: ""
            if (token.isNotEmpty() && token !in p.deviceTokens) p.deviceTokens += token
            ok("username" to p.username, "token" to token)
        }
        "User/GetTransactionHistoryByMode" -> transactions(body)
        "User/GetTournamentWinner" -> user(body).let { p ->
            val won = p.wonTournamentId
            ok("isTournamentWinner" to (won != null), "tournamentId" to (won ?: 0),
                "hasFilledForm" to (won != null && p.winnerForm?.tournamentId == won))
        }
        "User/DeactivateUsername" -> user(body).let { it.active = false; ok("username" to it.username, "active" to false) }
        "User/AddUserReferral" -> addReferral(body)
        "Announcement/GetAnnouncements" -> announcements(body, base)
        "Announcement/MarkAnnouncementAsRead" -> markRead(body)
        "User/UpdateUserDetail" -> updateUserDetail(body)
        "User/AddAdvertisementReward" -> adReward(body)
        "User/RedeemCode" -> redeem(body)
        "User/GetTaskReward" -> taskReward(body)
        "User/ClaimReward" -> claimReward(body)
        "User/ClaimTask" -> claimTask(body)
        "User/GetTournamentTime" -> (currentTournament()?.times ?: emptyList())
            .map { ok("dateStart" to Dates.plain(it.first), "dateEnd" to Dates.plain(it.second)) }
        "User/ConsumeItem" -> consume(body)
        "User/GetShopList" -> shopList(body)
        "User/PurchaseItem" -> purchase(body)
        "User/ConvertItem" -> convert(body)
        "User/GetMiniGameList" -> miniGameList(body, base)
        "User/ClaimMiniGameReward" -> claimMiniGame(body)
        else -> throw ApiError(404, "No such call: $path")
    }

    private fun registerUser(body: Body): Any {
        val deviceId = body.reqStr("deviceId")
        players.values.firstOrNull { it.active && it.deviceId == deviceId }?.let { return ok("username" to it.username) }
        var name: String
        do { name = "guest" + (++guestCounter) } while (players.containsKey(name))
        val p = Player(name).apply { this.deviceId = deviceId }
        players[name] = p
        val start = seed.newPlayer ?: SeedStart()
        change(p, ITEM_COIN, start.classicCoin.toInt(), SRC_REGISTER)
        change(p, ITEM_TOURNAMENT_COIN, start.tournamentCoin.toInt(), SRC_REGISTER)
        change(p, ITEM_TICKET, start.ticket.toInt(), SRC_REGISTER)
        change(p, ITEM_LUCKY_DRAW, start.luckyDraw.toInt(), SRC_REGISTER)
        start.multipliers?.forEach { (t, n) -> kindByType(t)?.let { change(p, it.rewardType, n, SRC_REGISTER) } }
        return ok("username" to name)
    }

    private fun usernameByEmail(body: Body): Any {
        val email = body.reqStr("email").trim()
        val p = players.values.firstOrNull { it.active && it.email.equals(email, ignoreCase = true) }
            ?: throw ApiError(404, "No user is linked to this email.")
        return ok("username" to p.username)
    }

    private fun linkUserAccount(body: Body): Any {
        val email = body.reqStr("email").trim()
        val p = user(body)
        if (!email.contains('@')) throw ApiError(400, "Bad email.")
        if (players.values.any { it !== p && it.active && it.email.equals(email, ignoreCase = true) })
            throw ApiError(400, "This email is linked to another user.")
        if (p.email != null && !p.email.equals(email, ignoreCase = true))
            throw ApiError(400, "This user is linked to another email.")
        p.email = email
        touch(p)
        return ok("username" to p.username, "email" to email, "signUpFrom" to (body.str("signUpFrom") ?: ""))
    }

    private fun isFirstLoginToday(body: Body): Any {
        val p = user(body)
        touch(p)
        val today = Dates.day(now())
        val first = p.firstLoginCheckedDay != today
        p.firstLoginCheckedDay = today
        return TextReply(first.toString())
    }

    private fun userInfo(body: Body, base: String): Any {
        val p = user(body)
        touch(p)
        val claim = claimables(p)
        val classicRank = classicRanking()
        val t = currentTournament()
        val tournamentJson = t?.let {
            val registered = p.registeredTournamentId == it.id
            ok("tournamentId" to it.id, "dateStart" to Dates.zoned(it.start), "dateEnd" to Dates.zoned(it.end),
                "ranking" to (if (registered) rankOf(tournamentRanking(it), p) else 0),
                "totalCoinWon" to (if (registered) p.tournamentTotalCoinWon else 0.0),
                "isRegistered" to registered,
                "tournamentTime" to it.times.map { w -> ok("dateStart" to Dates.zoned(w.first), "dateEnd" to Dates.zoned(w.second)) })
        }
        val answer = ok(
            "username" to p.username,
            "email" to (p.email ?: "null"),
            "isEligibleForReferral" to (p.referredBy == null),
            "referralUrl" to "$base/pages/referral/${enc(p.referralCode ?: p.username)}",
            "hasUnreadAnnouncement" to announcementsVisible().any { it.id !in p.readAnnouncements },
            "hasClaimableTaskReward" to claim.isNotEmpty(),
            "hasClaimableTicket" to claim.any { list -> list.any { it.type == ITEM_TICKET && it.amount > 0 } },
            "classic" to ok("ranking" to rankOf(classicRank, p), "totalCoinWon" to p.classicTotalCoinWon,
                "classicWinningCoin" to p.classicWinningCoin),
            "inventory" to inventory(p),
            "tournament" to tournamentJson,
            "activeMultiplier" to activeMultiplier(p),
        )
        p.classicWinningCoin = 0.0
        return answer
    }

    private fun gameUrl(body: Body, base: String): Any {
        val p = user(body)
        val mode = body.reqInt("mode")
        if (mode != MODE_CLASSIC && mode != MODE_TOURNAMENT) throw ApiError(400, "Unknown mode $mode.")
        if (mode == MODE_TOURNAMENT) {
            val t = tournament
            val now = now()
            val reason = when {
                t == null || t.end <= now -> "no-tournament"
                t.start > now -> "not-started"
                p.registeredTournamentId != t.id -> "not-registered"
                else -> null
            }
            if (reason != null) return ok("gameUrl" to "$base/pages/error?reason=$reason")
        }
        p.gamesPlayed++
        return ok("gameUrl" to "$base/pages/game?mode=$mode&user=${enc(p.username)}")
    }

    private fun rankingList(body: Body): Any {
        val mode = body.reqInt("mode")
        val prizes = seed.prizes
        return when (mode) {
            MODE_CLASSIC -> classicRanking().mapIndexed { i, p ->
                ok("ranking" to i + 1, "username" to p.username, "totalCoinWon" to p.classicTotalCoinWon,
                    "prize" to (prizes?.classic?.getOrNull(i) ?: 0.0))
            }
            MODE_TOURNAMENT -> currentTournament()?.let { t ->
                tournamentRanking(t).mapIndexed { i, p ->
                    ok("ranking" to i + 1, "username" to p.username, "totalCoinWon" to p.tournamentTotalCoinWon,
                        "prize" to (prizes?.tournament?.getOrNull(i) ?: 0.0))
                }
            } ?: emptyList<Any>()
            else -> throw ApiError(400, "Unknown mode $mode.")
        }
    }

    private fun transactions(body: Body): Any {
        val p = user(body)
        val mode = body.reqInt("mode")
        if (mode != MODE_CLASSIC && mode != MODE_TOURNAMENT) throw ApiError(400, "Unknown mode $mode.")
        return p.transactions.asReversed().filter { it.mode == mode }.sortedByDescending { it.time }.map {
            ok("dateTime" to Dates.plain(it.time), "amount" to it.amount, "source" to it.source, "multiplier" to it.multiplier)
        }
    }

    private fun addReferral(body: Body): Any {
        val p = user(body)
        val code = body.reqStr("referralCode").trim()
        val referrer = players.values.firstOrNull {
            it.active && (it.username.equals(code, true) || it.referralCode?.equals(code, true) == true)
        } ?: throw ApiError(400, "Unknown referral code.")
        if (referrer === p) throw ApiError(400, "A player cannot use their own referral code.")
        if (p.referredBy != null) throw ApiError(400, "A referral code has already been used.")
        p.referredBy = referrer.username
        referrer.referralCount++
        seed.referral?.referee.orEmpty().forEach { change(p, it.type, it.amount, SRC_REGISTER) }
        seed.referral?.referrer.orEmpty().forEach { change(referrer, it.type, it.amount, SRC_REGISTER) }
        return ok("classic" to p.classicCoin, "tournament" to p.tournamentCoin, "ticket" to p.ticket)
    }

    private fun announcements(body: Body, base: String): Any {
        val p = user(body)
        val lang = language(body)
        val priorityOnly = body.bool("priorityOnly", false)
        return announcementsVisible().filter { !priorityOnly || it.priority }.sortedByDescending { at(it.hours) }.map {
            ok("id" to it.id, "title" to text(it.title, lang), "summary" to text(it.summary, lang),
                "date" to Dates.plain(at(it.hours)), "image" to url(base, it.image), "text" to text(it.text, lang),
                "hasRead" to (it.id in p.readAnnouncements), "priority" to it.priority)
        }
    }

    private fun markRead(body: Body): Any {
        val p = user(body)
        val id = body.reqInt("id")
        if (announcementsVisible().none { it.id == id }) throw ApiError(400, "Unknown announcement $id.")
        p.readAnnouncements += id
        return ok("id" to id, "hasRead" to true)
    }

    private fun updateUserDetail(body: Body): Any {
        val p = user(body)
        val tid = body.reqInt("tournamentId")
        if (p.wonTournamentId == null || p.wonTournamentId != tid) throw ApiError(400, "Not a winner of tournament $tid.")
        p.winnerForm = WinnerForm(tid, body.reqStr("fullName"), body.reqStr("mobileNo"), body.reqStr("ktp"), body.reqStr("filePath"))
        return ok("username" to p.username, "tournamentId" to tid, "hasFilledForm" to true)
    }

    private fun balanceAnswer(p: Player) = ok(
        "balance" to ok("classic" to p.classicCoin, "tournament" to p.tournamentCoin),
        "ticket" to p.ticket, "inventory" to inventory(p))

    private fun adReward(body: Body): Any {
        val p = user(body)
        val cfg = seed.adReward ?: SeedAdReward()
        val today = Dates.day(now())
        if (p.adDay != today) { p.adDay = today; p.adsToday = 0 }
        if (cfg.dailyLimit > 0 && p.adsToday >= cfg.dailyLimit) throw ApiError(400, "No more advertisement rewards today.")
        p.adsToday++
        cfg.rewards.orEmpty().forEach { change(p, it.type, it.amount, SRC_CREDIT) }
        return balanceAnswer(p).apply {
            put("rewards", rewardsJson(cfg.rewards))
            put("remainingToday", if (cfg.dailyLimit > 0) cfg.dailyLimit - p.adsToday else -1)
        }
    }

    private fun redeem(body: Body): Any {
        val p = user(body)
        val code = body.reqStr("code").trim().uppercase()
        val coupon = seed.coupons.orEmpty().firstOrNull { it.code.uppercase() == code }
            ?: throw ApiError(400, "Invalid promotion code.")
        if (coupon.expiresHours != null && at(coupon.expiresHours) <= now()) throw ApiError(400, "Promotion code has expired.")
        val uses = couponUses[code] ?: 0
        if (code in p.redeemedCodes || (coupon.maxRedemptions != null && uses >= coupon.maxRedemptions))
            throw ApiError(400, REDEEMED)
        p.redeemedCodes += code
        couponUses[code] = uses + 1
        coupon.rewards.orEmpty().forEach { change(p, it.type, it.amount, SRC_FIRST_TIME) }
        return balanceAnswer(p)
    }

    private fun taskReward(body: Body): Any {
        val p = user(body)
        val lang = language(body)
        val now = now()
        val answer = linkedMapOf<String, Any?>()
        answer["main"] = seed.rewards.orEmpty().mapNotNull { row ->
            val hourly = row.kind.equals("hourly", true)
            if (!hourly && !rewardClaimable(p, row, now)) return@mapNotNull null
            ok("name" to row.name, "description" to text(row.description, lang), "rewards" to rewardsJson(row.rewards)).apply {
                if (hourly) put("nextClaim", Dates.zoned(p.rewardClaims[row.name]?.let { it + hour } ?: now))
            }
        }
        for (g in seed.taskGroups.orEmpty()) {
            val tasks = g.tasks.orEmpty().map { t ->
                val status = taskStatus(p, g, t)
                val target = taskTarget(g, t)
                ok("id" to t.id, "description" to text(t.description, lang), "rewards" to rewardsJson(t.rewards),
                    "progress" to minOf(taskProgress(p, g, t), target), "type" to t.type, "target" to target,
                    "status" to status, "sequence" to when (status) { STATUS_COMPLETED -> 1; STATUS_ACTIVE -> 2; else -> 4 })
            }.sortedWith(compareBy({ it["sequence"] as Int }, { it["id"] as Int }))
            answer[g.key] = ok("tasks" to tasks, "message" to text(g.message, lang))
        }
        return answer
    }

    private fun claimReward(body: Body): Any {
        val p = user(body)
        val name = body.reqStr("name").trim()
        val row = seed.rewards.orEmpty().firstOrNull { it.name.equals(name, true) } ?: throw ApiError(400, "Unknown reward $name.")
        val now = now()
        if (!rewardClaimable(p, row, now)) throw ApiError(400, "Reward $name is not claimable yet.")
        p.rewardClaims[row.name] = now
        val source = if (row.kind.equals("hourly", true)) SRC_HOURLY else SRC_DAILY
        row.rewards.orEmpty().forEach { change(p, it.type, it.amount, source) }
        return ok("inventory" to inventory(p)).apply {
            if (row.kind.equals("hourly", true)) put("nextClaim", Dates.zoned(now + hour))
        }
    }

    private fun claimTask(body: Body): Any {
        val p = user(body)
        val id = body.reqInt("id")
        val (g, t) = seed.taskGroups.orEmpty().flatMap { g -> g.tasks.orEmpty().map { g to it } }.firstOrNull { it.second.id == id }
            ?: throw ApiError(400, "Unknown task $id.")
        when (taskStatus(p, g, t)) {
            STATUS_CLAIMED -> throw ApiError(400, "Task $id has been claimed.")
            STATUS_ACTIVE -> throw ApiError(400, "Task $id is not completed.")
        }
        p.claimedTasks += id
        t.rewards.orEmpty().forEach { change(p, it.type, it.amount, SRC_FIRST_TIME) }
        return ok("inventory" to inventory(p))
    }

    private fun consume(body: Body): Any {
        val p = user(body)
        val types = body.reqStr("type").split(";").map { it.trim() }
        val amounts = body.reqStr("amount").split(";").map { it.trim().toIntOrNull() ?: throw ApiError(400, "Bad amount.") }
        if (types.size != amounts.size || amounts.any { it <= 0 } || types.any { it.isEmpty() }) throw ApiError(400, "Bad type or amount.")
        val now = now()
        if (types.any { it.equals("Ticket", true) }) {
            if (types.size != 1) throw ApiError(400, "A ticket is consumed alone.")
            val n = amounts[0]
            val t = currentTournament() ?: throw ApiError(400, "No tournament is running.")
            if (p.registeredTournamentId == t.id) throw ApiError(400, "Already registered in tournament ${t.id}.")
            if (p.ticket < n) throw ApiError(400, "Not enough tickets.")
            change(p, ITEM_TICKET, -n, SRC_DEBIT)
            p.registeredTournamentId = t.id
        } else {
            val used = types.map { kindByType(it) ?: throw ApiError(400, "Unknown item type $it.") }
            val fam = used.map { family(it.type) }.distinct()
            if (fam.size != 1) throw ApiError(400, "Multipliers of one kind only.")
            val need = used.indices.groupBy({ used[it] }, { amounts[it] }).mapValues { it.value.sum() }
            for ((kind, n) in need) if ((p.multipliers[kind.type] ?: 0) < n) throw ApiError(400, "Not enough ${kind.type}.")
            val minutes = need.entries.sumOf { (kind, n) -> kind.minutes.toLong() * n }
            val from = if (p.activeMultiplierType == fam[0] && p.activeMultiplierEnd > now) p.activeMultiplierEnd else now
            for ((kind, n) in need) change(p, kind.rewardType, -n, SRC_DEBIT)
            p.activeMultiplierType = fam[0]
            p.activeMultiplierEnd = from + minutes * 60_000L
        }
        return ok("inventory" to inventory(p), "activeMultiplier" to activeMultiplier(p))
    }

    private fun items(list: List<SeedShopItem>?) = list.orEmpty().map { ok("type" to it.type, "value" to it.value, "description" to it.description) }

    private fun purchaseJson(list: List<SeedPurchase>) = list.map {
        ok("id" to it.id, "price" to it.price, "actualPrice" to it.actualPrice, "discount" to it.discount, "sku" to it.sku, "item" to items(it.item))
    }

    private fun shopList(body: Body): Any {
        user(body)
        val shop = seed.shop ?: SeedShop()
        val answer = linkedMapOf<String, Any?>()
        shop.convert?.let { answer["convert"] = it.map { c -> ok("id" to c.id, "fromType" to c.fromType, "fromValue" to c.fromValue, "item" to items(c.item)) } }
        shop.bundle?.let { answer["bundle"] = purchaseJson(it) }
        shop.coin?.let { answer["coin"] = purchaseJson(it) }
        shop.ticket?.let { answer["ticket"] = purchaseJson(it) }
        shop.multiplier?.let { answer["multiplier"] = purchaseJson(it) }
        return answer
    }

    private fun allPurchases(): List<SeedPurchase> = seed.shop?.let {
        it.bundle.orEmpty() + it.coin.orEmpty() + it.ticket.orEmpty() + it.multiplier.orEmpty()
    }.orEmpty()

    private fun itemAmount(item: SeedShopItem) = item.value.trim().toDoubleOrNull()?.toInt() ?: throw ApiError(500, "Bad item value ${item.value}.")

    private fun purchase(body: Body): Any {
        val p = user(body)
        val id = body.reqInt("id")
        val token = body.str("purchaseToken")?.trim().orEmpty()
        if (token.isEmpty()) throw ApiError(400, "Missing purchaseToken.")
        val item = allPurchases().firstOrNull { it.id == id } ?: throw ApiError(400, "Unknown shop item $id.")
        if (token in usedPurchaseTokens) throw ApiError(400, "Purchase token has been used.")
        usedPurchaseTokens += token
        item.item.orEmpty().forEach { change(p, itemCode(it.type), itemAmount(it), SRC_PURCHASE) }
        p.purchases++
        return ok("inventory" to inventory(p), "sku" to item.sku)
    }

    private fun convert(body: Body): Any {
        val p = user(body)
        val id = body.reqStr("id").trim()
        val n = body.intOrNull("amount") ?: 1
        if (n < 1) throw ApiError(400, "Bad amount.")
        val c = seed.shop?.convert.orEmpty().firstOrNull { it.id.equals(id, true) } ?: throw ApiError(400, "Unknown convert item $id.")
        val cost = c.fromValue * n
        if (balanceOf(p, c.fromType) < cost) throw ApiError(400, "Balance too low.")
        change(p, c.fromType, -cost.toInt(), SRC_CONVERT)
        c.item.orEmpty().forEach { change(p, itemCode(it.type), itemAmount(it) * n, SRC_CONVERT) }
        p.conversions++
        return ok("inventory" to inventory(p))
    }

    private fun progress(p: Player, g: SeedMiniGame) = p.miniGames.getOrPut(g.id) { MiniGameProgress(g.maxChance, 0) }

    private fun miniGameList(body: Body, base: String): Any {
        val p = user(body)
        return seed.miniGames.orEmpty().map { g ->
            val pr = progress(p, g)
            ok("id" to g.id, "name" to g.name, "url" to "${url(base, g.page)}?user=${enc(p.username)}",
                "imageUrl" to url(base, g.image), "logoUrl" to url(base, g.logo), "maxChance" to g.maxChance,
                "rewards" to rewardsJson(g.rewards), "remainingChance" to pr.remainingChance, "highScore" to pr.highScore)
        }
    }

    /** What a score earns in a mini game: the rewards of the highest rule whose minScore it reaches. */
    fun allowedRewards(g: SeedMiniGame, score: Int): List<SeedReward> =
        g.rewardRules.orEmpty().filter { it.minScore <= score }.maxByOrNull { it.minScore }?.rewards.orEmpty()

    fun miniGame(id: Int) = seed.miniGames.orEmpty().firstOrNull { it.id == id }

    private fun claimMiniGame(body: Body): Any {
        val p = user(body)
        val id = body.reqInt("miniGameId")
        val g = miniGame(id) ?: throw ApiError(400, "Unknown mini game $id.")
        val score = body.reqInt("score")
        if (score < 0) throw ApiError(400, "Bad score.")
        val types = body.str("type").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        val amounts = body.str("amount").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        if (types.size != amounts.size) throw ApiError(400, "type and amount differ in length.")
        val asked = types.indices.map {
            (types[it].toIntOrNull() ?: throw ApiError(400, "Bad type.")) to (amounts[it].toIntOrNull() ?: throw ApiError(400, "Bad amount."))
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        val pr = progress(p, g)
        if (pr.remainingChance <= 0) throw ApiError(400, "No chance left.")
        val allowed = allowedRewards(g, score).groupBy({ it.type }, { it.amount }).mapValues { it.value.sum() }
        for ((type, amount) in asked) {
            if (amount < 0 || amount > (allowed[type] ?: 0)) throw ApiError(400, "Score $score does not earn $amount of type $type.")
        }
        pr.remainingChance--
        pr.highScore = maxOf(pr.highScore, score)
        for ((type, amount) in asked) change(p, type, amount, SRC_CREDIT)
        return ok("inventory" to inventory(p), "remainingChance" to pr.remainingChance, "highScore" to pr.highScore)
    }

    // ---------------------------------------------------------------- for pages

    fun activePlayer(name: String?): Player? = name?.let { players[it] }?.takeIf { it.active }

    /** The player's place in the mode's leaderboard, 0 when unranked. */
    fun ranking(p: Player, mode: Int): Int =
        if (mode == MODE_TOURNAMENT) currentTournament()?.let { rankOf(tournamentRanking(it), p) } ?: 0 else rankOf(classicRanking(), p)

    companion object {
        const val REDEEMED = "Promotion code has been redeemed."
        const val MODE_CLASSIC = 1
        const val MODE_TOURNAMENT = 2
        // item codes (RewardType / ShopItemFromType)
        const val ITEM_TICKET = 1
        const val ITEM_COIN = 2
        const val ITEM_TOURNAMENT_COIN = 4
        const val ITEM_LUCKY_DRAW = 7
        // TransactionSource codes
        const val SRC_FIRST_TIME = 101
        const val SRC_DAILY = 102
        const val SRC_REGISTER = 103
        const val SRC_HOURLY = 104
        const val SRC_DEBIT = 1
        const val SRC_CREDIT = 2
        const val SRC_CONVERT = 53
        const val SRC_PURCHASE = 52
        const val SRC_CLASSIC_WINNING = 11
        // TaskRewardType
        const val TASK_SUMMARY = 1
        const val TASK_BET_COUNT = 2
        const val TASK_LOGIN_DAYS = 3
        const val TASK_PURCHASE = 4
        const val TASK_COIN_TO_TICKET = 5
        const val TASK_REFERRAL = 6
        // TaskRewardStatus
        const val STATUS_ACTIVE = 1
        const val STATUS_CLAIMED = 4
        const val STATUS_COMPLETED = 7
    }
}
