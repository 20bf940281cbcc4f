/*
 * Checks the Pro purchase flow under Robolectric: how the main screen's prompt opens
 * PurchaseActivity, what that screen shows, and which billing outcomes turn Pro on. Owned
 * purchases are put into BillingClient with recordOwnedPurchase before the screen opens, so the
 * screen finds them while it starts. Each test pumps the main looper with idle() so that posted
 * callbacks run before it asserts. The last test starts from the stored PRO_PACK_BOUGHT flag
 * instead and checks that Application.onCreate restores the Pro gates.
 */
package tech.torbevik.cdt.app.purchase

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import app.config.AppFlavor
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.R
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.StartActivity
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import tech.torbevik.cdt.pendingJobIds

/** The Pro purchase screen and what a purchase unlocks. */
class PurchaseTest : AppTest() {

    /**
     * Runs every task waiting on the paused main looper; without it, work the screens post would
     * not have happened when the assertions run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Drives the screen through setup to the resumed state with the "Origin" extra, then idles so
     * callbacks posted during startup are delivered before the caller looks at it.
     */
    private fun openPurchase(): PurchaseActivity {
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, Intent(app, PurchaseActivity::class.java).putExtra("Origin", "Test"))
            .setup().get()
        idle()
        return screen
    }

    /**
     * Builds the purchase from raw JSON with an empty signature; the acknowledged flag decides
     * whether the screen must acknowledge it before unlocking.
     */
    private fun ownedPurchase(acknowledged: Boolean) =
        Purchase("""{"productId":"get_pro_pack","purchaseToken":"token-1","acknowledged":$acknowledged}""", "")

    @Test
    fun proPromptOfTheMainScreenOpensThePurchaseScreenWithItsOrigin() {
        // Three upcoming events reach the free limit, so the add button shows the locked-feature
        // dialog instead of opening the form.
        repeat(3) { addEvent("Event $it", inDays(it + 1)) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.drain()
        main.findViewById<View>(R.id.fabAdd).performClick()
        // The positive button of that dialog is what starts the purchase screen, with "Main" as
        // its origin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val purchase = shadowOf(main).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, purchase.component!!.className)
        assertEquals("Main", purchase.getStringExtra("Origin"))
    }

    @Test
    fun screenShowsTheProAndFaqPagesAndThePrice() {
        val screen = openPurchase()
        assertEquals(2, screen.findViewById<ViewPager>(R.id.vpGetPRO).adapter!!.count)
        val tabs = screen.findViewById<TabLayout>(R.id.tabGetPRO)
        assertEquals(listOf(app.getString(R.string.pro), app.getString(R.string.faq)), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val buy = screen.findViewById<Button>(R.id.btnGetPRO)
        assertEquals(View.VISIBLE, buy.visibility)
        // The expected label is built from the price of entry 1 in the screen's own
        // skuDetailsList, so the test holds whatever price that list carries.
        assertEquals(app.getString(R.string.get_pro_price, screen.skuDetailsList[1].price), buy.text.toString())
    }

    @Test
    fun buyingEndsUnpaidAndUnlocksNothing() {
        val screen = openPurchase()
        screen.findViewById<Button>(R.id.btnGetPRO).performClick()
        idle()
        // The fake buy flow ends without a paid purchase, so neither the flag in memory nor the
        // stored flag changes and the screen stays open.
        assertFalse(AppFlavor.isPro)
        assertFalse(TestSupport.prefs().getBoolean("PRO_PACK_BOUGHT", false))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun ownedPurchaseIsFoundAndUnlocksPro() {
        BillingClient.recordOwnedPurchase(ownedPurchase(true))
        Application.currentActivity = null
        val screen = openPurchase()
        assertTrue(AppFlavor.isPro)
        assertTrue(TestSupport.prefs().getBoolean("PRO_PACK_BOUGHT", false))
        assertEquals(app.getString(R.string.pro_pack_activated), ShadowToast.getTextOfLatestToast())
        // The unlock is also expected to leave a job with id 2 pending.
        assertTrue(2 in pendingJobIds())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun purchaseFromTheFlowIsAcknowledgedAndUnlocksPro() {
        val purchase = ownedPurchase(false)
        BillingClient.recordOwnedPurchase(purchase)
        // Only create() runs, and the purchase is handed straight to onPurchasesUpdated as the
        // billing flow would deliver it.
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).create().get()
        // The test reaches BillingResult's (Int, String) constructor through reflection, with
        // access forced, to build an OK result.
        val ok = BillingResult::class.java.getDeclaredConstructor(Int::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(BillingClient.BillingResponseCode.OK, "")
        screen.onPurchasesUpdated(ok, listOf(purchase))
        idle()
        assertTrue(AppFlavor.isPro)
        // The purchase was recorded unacknowledged, so this shows that the screen acknowledged it
        // before finishing.
        assertTrue(purchase.isAcknowledged)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun proStartReadsThePurchaseAndOpensTheGates() {
        // commit() writes synchronously, so onCreate is sure to read the flag.
        TestSupport.prefs().edit().putBoolean("PRO_PACK_BOUGHT", true).commit()
        // Clearing the in-memory flag leaves onCreate as the only thing that can set it again.
        AppFlavor.isPro = false
        (app as Application).onCreate()
        assertTrue(AppFlavor.isPro)

        repeat(3) { addEvent("Event $it", inDays(it + 1)) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With Pro, three events no longer block the add button, and the form opens.
        main.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val past = addEvent("Past", inDays(-3))
        val form = Robolectric.buildActivity(StartActivity::class.java, Intent(app, StartActivity::class.java).putExtra("EventId", past)).setup().get()
        TestSupport.drain()
        idle()
        // For a past event, the free flavour answers this tap with a Pro message; here a
        // DatePickerDialog must open instead.
        form.findViewById<View>(R.id.btnFinishDatetime).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
    }
}
