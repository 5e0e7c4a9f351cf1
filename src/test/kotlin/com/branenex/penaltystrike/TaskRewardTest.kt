/*
 * Tests the task and reward screen. It covers tabs built from the server's task groups, timed
 * rewards with their countdowns, one-off rewards that leave the list once claimed, completed tasks
 * that sink when claimed, and claims the server refuses. The seed data is reshaped per test with
 * reseed, and player counters are set on the server before the screen opens. Rows are read from
 * the RecyclerView's attached children, so only rows currently laid out are seen; the helpers
 * scroll to find the rest. Main-looper time is advanced by hand to tick countdowns and let list
 * animations end.
 */
package com.branenex.penaltystrike

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class TaskRewardTest : AppTest() {

    /**
     * Re-read on each use, so assertions see the server's balances after a claim.
     */
    private val player get() = server.player("player1")!!
    private val hourly = "Collect free coins every hour"
    private val daily = "Your daily bonus: coins and a ticket"
    /**
     * Matches a countdown of three two-digit fields separated by colons, such as 00:59:58.
     */
    private val countdown = Regex("\\d\\d:\\d\\d:\\d\\d")

    private fun openTaskRewards(): TaskRewardActivity {
        returningPlayer("player1")
        token()
        val screen = launch(TaskRewardActivity::class.java).get()
        check(idle { rows(screen).isNotEmpty() }) { "no task rows" }
        return screen
    }

    /**
     * childCount covers only views currently attached, not every item in the adapter.
     */
    private fun children(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun rows(screen: TaskRewardActivity) = children(screen.findViewById(R.id.listTask))

    private fun descriptions(screen: TaskRewardActivity) = rows(screen).map { it.findViewById<TextView>(R.id.txtDescription).text.toString() }

    /** The Claim button of the row with this description, scrolling down the list to it (claimed tasks sink). */
    private fun claimOf(screen: TaskRewardActivity, description: String): Button {
        val list = screen.findViewById<RecyclerView>(R.id.listTask)
        var row: View? = null
        check(idle {
            row = rows(screen).firstOrNull { it.findViewById<TextView>(R.id.txtDescription).text == description }
            // When the row is not attached, scrolling to the last item brings lower rows into
            // view, and the next poll looks again.
            if (row == null) list.scrollToPosition(list.adapter!!.itemCount - 1)
            row != null
        }) { "no row $description" }
        return row!!.findViewById(R.id.btnClaim)
    }

    /** Lets time pass on the device (countdowns tick, list animations end). */
    private fun pass(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun claimingTheHourlyRewardCreditsItAndShowsItsCountdown() {
        val screen = openTaskRewards()
        val claim = claimOf(screen, hourly)
        assertEquals(string(R.string.buttonClaim), claim.text)
        claim.performClick()

        // The hourly reward adds 10 coins, so 500 becomes 510.
        assertTrue(idle { player.classicCoin == 510.0 })
        assertTrue(idle { countdown.matches(claimOf(screen, hourly).text) })
        assertEquals("510", screen.findViewById<TextView>(R.id.txtCoin).text)
        // Claiming one timed reward must leave the other row's button claimable.
        val dailyClaim = claimOf(screen, daily)
        assertEquals(string(R.string.buttonClaim), dailyClaim.text)
        assertTrue(dailyClaim.isEnabled && dailyClaim.isClickable)
    }

    @Test
    fun theHourlyCountdownEndsWithAClaimableButton() {
        val screen = openTaskRewards()
        claimOf(screen, hourly).performClick()
        assertTrue(idle { countdown.matches(claimOf(screen, hourly).text) })
        // 61 minutes take the hour-long countdown past zero.
        pass(Duration.ofMinutes(61))

        val claim = claimOf(screen, hourly)
        assertEquals(string(R.string.buttonClaim), claim.text)
        // Once the countdown has run out, the button is claimable again and no colour filter is
        // left on its background.
        assertTrue(claim.isEnabled && claim.isClickable && claim.background.colorFilter == null)
    }

    /** The daily reward first, then the hourly one, then a second one-off reward. */
    private fun dailyFirstAndAWeekendReward() = reseed {
        val rewards = getAsJsonArray("rewards")
        // Moves the first reward, the hourly one, to the end. The order becomes daily, hourly,
        // then the added Weekend Bonus with amount 20.
        rewards.add(rewards.remove(0))
        rewards.add(JsonParser.parseString(
            "{\"name\": \"Weekend Bonus\", \"rewards\": [{\"type\": 2, \"amount\": 20}], \"description\": {\"en-US\": \"Weekend coins\"}}"))
    }

    @Test
    fun oneOffRewardsTappedTogetherAreEachCreditedAndDropped() {
        dailyFirstAndAWeekendReward()
        val screen = openTaskRewards()
        claimOf(screen, daily).performClick()
        claimOf(screen, "Weekend coins").performClick()

        // The next test gives 560 for hourly plus daily, so daily adds 50. Both taps here are
        // credited: 500 + 50 + 20 = 570.
        assertTrue(idle { player.classicCoin == 570.0 })
        // Time is advanced on every poll so the removal animations end before the rows are read.
        // Only the hourly row is left.
        assertTrue(idle { pass(Duration.ofSeconds(1)); descriptions(screen) == listOf(hourly) })
    }

    @Test
    fun aRowMovedUpUnderTheHourlyCountdownKeepsItsOwnClaimButton() {
        dailyFirstAndAWeekendReward()
        val screen = openTaskRewards()
        claimOf(screen, hourly).performClick()
        assertTrue(idle { countdown.matches(claimOf(screen, hourly).text) })
        // One second passes so the countdown has ticked before the next claim.
        pass(Duration.ofSeconds(1))
        claimOf(screen, daily).performClick()
        assertTrue(idle { player.classicCoin == 560.0 })
        // The daily row leaves the list, and the weekend row moves up under the hourly row, which
        // is still counting down.
        assertTrue(idle { pass(Duration.ofSeconds(1)); descriptions(screen) == listOf(hourly, "Weekend coins") })
        // Two more seconds of ticking must update only the hourly row. The moved weekend row must
        // still read Claim and stay enabled.
        pass(Duration.ofSeconds(2))
        val weekend = claimOf(screen, "Weekend coins")
        assertEquals(string(R.string.buttonClaim), weekend.text)
        assertTrue(weekend.isEnabled && weekend.isClickable)
    }

    @Test
    fun claimingACompletedTaskIsRecordedAndCreditsItsReward() {
        // One conversion and three games complete those two starter tasks before the screen opens.
        player.conversions = 1
        player.gamesPlayed = 3
        val screen = openTaskRewards()
        click("Starter\nRewards")
        claimOf(screen, "Convert coins in the shop").performClick()

        // Task 3 is recorded on the server, and its reward takes tickets from 2 to 3.
        assertTrue(idle { 3 in player.claimedTasks })
        assertEquals(3.0, player.ticket, 0.0)
        assertTrue(idle { claimOf(screen, "Convert coins in the shop").text == string(R.string.buttonClaimed) })
        assertEquals("3", screen.findViewById<TextView>(R.id.txtTicket).text)

        // back at the top, a second claim re-sorts the rows again, and each row shows its own task
        screen.findViewById<RecyclerView>(R.id.listTask).scrollToPosition(0)
        claimOf(screen, "Play 3 Kick Off games").performClick()
        // After the second claim, both claimed tasks have sunk, so the login task heads the list.
        // The one row with a background on its single-reward layout must be the starter-completion
        // task, so no row kept another task's look after the re-sort.
        assertTrue(idle { descriptions(screen).first() == "Log in to the game" })
        assertEquals(listOf("Finish every starter task"),
            rows(screen).filter { it.findViewById<View>(R.id.lytSingleTaskReward).background != null }.map { it.findViewById<TextView>(R.id.txtDescription).text })
    }

    @Test
    fun claimTheServerRefusesShowsAnErrorAndKeepsTheButton() {
        val screen = openTaskRewards()
        // The hourly reward is marked claimed on the server only after the screen has loaded. The
        // button therefore still offers a claim, and the server refuses it.
        player.rewardClaims["Hourly Bonus"] = System.currentTimeMillis()
        val claim = claimOf(screen, hourly)
        claim.performClick()

        assertTrue(idle { ShadowToast.getTextOfLatestToast() == string(R.string.genericError) })
        assertTrue(claim.isEnabled)
        assertEquals(string(R.string.buttonClaim), claim.text)
        // The refused claim leaves the balance at 500.
        assertEquals(500.0, player.classicCoin, 0.0)
    }

    @Test
    fun firstKeyBecomesTheRewardTabAndLaterKeysTaskTabsInOrder() {
        // One conversion completes a starter task, which gives the Starter tab its dot.
        player.conversions = 1
        val screen = openTaskRewards()
        val tabs = children(screen.findViewById(R.id.listButton))
        // Each tab reads its group's key, a line break and Rewards. The first tab holds the timed
        // rewards and the later ones hold task groups.
        assertEquals(listOf("main\nRewards", "Starter\nRewards", "Social\nRewards"),
            tabs.map { it.findViewById<TextView>(R.id.tabButton).text.toString() })
        assertEquals(listOf(hourly, daily), descriptions(screen))
        // a claimable reward or a completed task shows the tab's dot
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), tabs.map { it.findViewById<View>(R.id.imgNotification).visibility })

        click("Social\nRewards")
        // The Social tab lists its own three tasks, and the rewards are no longer shown.
        assertEquals(listOf("Invite a friend with your code", "Make a purchase in the shop", "Log in on 3 different days"), descriptions(screen))
        assertFalse(shown(hourly))
    }

    @Test
    fun theTappedTabAloneIsHighlightedAndShownThroughScrollingAndRedraws() {
        reseed {
            val groups = getAsJsonArray("taskGroups")
            // Six copies of the second task group, keyed Extra0 to Extra5, join the three tabs
            // seen above to make nine. The tab list can then scroll, and position 8 is the last
            // tab.
            repeat(6) { i -> groups.add(groups[1].asJsonObject.deepCopy().apply { addProperty("key", "Extra$i") }) }
        }
        val screen = openTaskRewards()
        val tabs = screen.findViewById<RecyclerView>(R.id.listButton)
        fun scrollTabs(position: Int) { tabs.scrollToPosition(position); idle(300) { false }; pass(Duration.ofSeconds(1)) }
        fun tap(tab: String) { click("$tab\nRewards"); pass(Duration.ofSeconds(1)) }
        // Names, by the text before the line break, the attached tabs whose background was
        // inflated from the highlight drawable.
        fun highlighted() = children(tabs).filter { shadowOf(it.background).createdFromResId == R.drawable.tab_task_highlight }
            .map { it.findViewById<TextView>(R.id.tabButton).text.toString().substringBefore("\n") }

        tap("Starter")
        // Scrolling the tapped tab out of view and back recycles its view. It must return
        // highlighted, with the reward rows still hidden.
        scrollTabs(8)
        scrollTabs(0)
        assertEquals(listOf("Starter"), highlighted())
        assertFalse(shown(hourly))
        scrollTabs(8)
        // Tapping Extra5 at the far end and then Starter must move the highlight, leaving only
        // Starter.
        tap("Extra5")
        scrollTabs(0)
        tap("Starter")
        assertEquals(listOf("Starter"), highlighted())
        tabs.adapter!!.notifyDataSetChanged() // every tab redrawn, as on a refresh
        pass(Duration.ofSeconds(1))
        assertEquals(listOf("Starter"), highlighted())
        assertFalse(shown(hourly))
        scrollTabs(8)
        // With Starter scrolled out of view, no attached tab may be highlighted, so a recycled
        // view must not carry the highlight over.
        assertEquals(emptyList<String>(), highlighted())
    }
}
