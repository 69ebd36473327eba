/*
 * Drives MainActivity under Robolectric and checks what a user would see: the start page and menu
 * for each device language, the location request, how the WebView's client handles share, referral
 * and store links, the web tabs, and the points map with its bottom sheet. Each test builds a
 * fresh activity through start() after setting the default Locale. After a tab change, tap or
 * sheet change, idle() runs the work posted to the main looper so that assertions see its result.
 * The map is the stub GoogleMap, so markers are child views to click, and camera moves and the
 * my-location layer are read back from its "GoogleMap" log lines. setClock() fakes the local time
 * by replacing the default time zone, and restoreClock() resets it after each test.
 */
package apps.pizza.vl.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import androidx.core.content.ContextCompat

import apps.pizza.vl.app.feature.main.MainActivity
import apps.pizza.vl.app.feature.map.BottomSheetView
import apps.pizza.vl.app.feature.map.MapFragment
import apps.pizza.vl.app.models.PointModel

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Passing null resets the default zone to the system one and undoes any setClock() call; the
     * default Locale is left as the test set it.
     */
    @After
    fun restoreClock() = TimeZone.setDefault(null)

    private fun start(lang: String): MainActivity {
        // The Locale is set before the activity is built so that its resources and start URL
        // follow this language; setup() takes the activity through create, start, resume and
        // visible.
        Locale.setDefault(Locale(lang))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs tasks queued on the main looper, such as fragment transactions and posted clicks;
     * without this, shown sheets and tab changes would not be in place yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.select(itemId: Int) {
        // Setting selectedItemId selects the item as a tap on the bottom bar would.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = itemId
        idle()
    }

    private fun MainActivity.loadedUrl() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    private fun MainActivity.mapFragment() = supportFragmentManager.findFragmentById(R.id.mapFrame) as MapFragment

    /**
     * The stub GoogleMap adds one ImageView per marker to its layout, and the tests count and
     * click this view's children as those markers.
     */
    private fun MainActivity.markers() = mapFragment().requireView() as ViewGroup

    /** Whether the page's client keeps [url] from the WebView. */
    private fun MainActivity.override(url: String): Boolean {
        val webView = findViewById<WebView>(R.id.webView)
        // A main-frame GET made by a gesture, as a tapped link produces.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the request-based overload on the client the activity installed; true means the
        // app handled the URL itself and the WebView does not load it.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    /** Sets the default time zone so that the local time is [hour]:[minute]:30. */
    private fun setClock(hour: Int, minute: Int) {
        val day = 86_400_000L
        // Shifts the zone so the target time of day minus the current UTC time of day becomes the
        // offset; floorMod drops whole days and turns negatives positive. Example: at 10:00:00
        // UTC, target 12:00 gives (43,230,000 − 36,000,000) mod 86,400,000 = 7,230,000 ms, so the
        // offset is +2:00:30. The extra 30 s puts the clock in mid-minute, so the few steps of a
        // test do not roll it into the next minute.
        var offset = Math.floorMod((hour * 60 + minute) * 60_000L + 30_000 - System.currentTimeMillis(), day)
        // Keeps the offset within half a day either side of UTC; for example, an offset of +20 h
        // becomes −4 h, which gives the same time of day.
        if (offset >= day / 2) offset -= day
        // SimpleTimeZone with no daylight-saving rules, so this offset holds on any date.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun color(view: View) = view.findViewById<TextView>(R.id.workTimeItem).currentTextColor

    /** Starts in ru at noon, opens the points tab and taps the second point's marker. */
    private fun openSheet(): Pair<MainActivity, BottomSheetView> {
        setClock(12, 0)
        val activity = start("ru")
        activity.select(R.id.pointItem)
        // Child 1 is the second marker; the test relies on markers being added in pointList order.
        activity.markers().getChildAt(1).performClick()
        // Idles so that the sheet's show transaction is committed before it is looked up by tag.
        idle()
        return activity to activity.supportFragmentManager.findFragmentByTag("BottomSheetView") as BottomSheetView
    }

    @Test
    fun startSetsUpPush() {
        // single() fails unless there is exactly one OneSignal line. No activity is started here,
        // so that line comes from what Robolectric runs before the test body, such as the
        // application's creation.
        val log = ShadowLog.getLogsForTag("OneSignal").single().msg
        // Matches the stub's init() message, so the app passed Notification display and
        // unsubscribe-when-disabled = true.
        assertTrue(log, log.endsWith("inFocusDisplaying=Notification, unsubscribeWhenNotificationsAreDisabled=true"))
    }

    @Test
    fun startPageAndMenuFollowTheDeviceLanguage() {
        assertEquals("https://www.store.example", start("ru").loadedUrl())
        val en = start("en")
        assertEquals("https://www.en.store.example", en.loadedUrl())
        val menu = en.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu
        val titles = listOf(R.id.menuItem, R.id.basketItem, R.id.pointItem, R.id.profileItem)
            .map { menu.findItem(it).title.toString() }
        assertEquals(listOf("Menu", "Basket", "Points", "Profile"), titles)
    }

    @Test
    fun locationIsRequestedUnlessGranted() {
        val request = shadowOf(start("ru")).lastRequestedPermission
        // The request code must be 10011, and both location permissions are asked for in one
        // request.
        assertEquals(10011, request.requestCode)
        assertEquals(
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toList()
        )
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Granting only the coarse permission is enough for a fresh activity to ask for nothing.
        assertNull(shadowOf(start("ru")).lastRequestedPermission)
    }

    @Test
    fun shareLinksOpenAChooserForTheirMessenger() {
        val activity = start("ru")
        for ((url, pkg) in listOf(
            "tg://msg?text=Try%20%D0%BF%D0%B8%D1%86%D1%86%D1%83" to "org.telegram.messenger",
            "https://api.whatsapp.com/send?text=Try%20%D0%BF%D0%B8%D1%86%D1%86%D1%83" to "com.whatsapp"
        )) {
            assertTrue(activity.override(url))
            // nextStartedActivity takes the oldest intent recorded by the shadow application and
            // removes it, so each loop pass reads its own chooser.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(pkg, share.`package`)
            // The expected text is the link's text parameter after percent-decoding.
            assertEquals("Try пиццу", share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun referralLinkIsCopiedAndOtherLinksLoad() {
        val activity = start("ru")
        val ref = "https://www.store.example/?ref=42"
        assertTrue(activity.override(ref))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(ref, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Ссылка скопирована в буфер обмена!", ShadowToast.getTextOfLatestToast())
        // An ordinary store page returns false, so the WebView loads it itself.
        assertFalse(activity.override("https://www.store.example/index.php?route=product"))
    }

    @Test
    fun webTabsLoadTheirPagesAndHideTheMap() {
        val activity = start("ru")
        for ((item, url) in listOf(
            R.id.basketItem to "https://www.store.example/index.php?route=checkout/cart",
            R.id.menuItem to "https://www.store.example",
            R.id.profileItem to "https://www.store.example/index.php?route=account/order"
        )) {
            // Going to points first makes the map visible, so the GONE check below proves that
            // each web tab hides it.
            activity.select(R.id.pointItem)
            activity.select(item)
            assertEquals(url, activity.loadedUrl())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.mapFrame).visibility)
        }
    }

    @Test
    fun pointsTabShowsAMarkerForEveryPoint() {
        val activity = start("en")
        activity.select(R.id.pointItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapFrame).visibility)
        // Marker count equals the English point list, since the activity runs in en.
        assertEquals(activity.mapFragment().pointListEn.size, activity.markers().childCount)
        val log = ShadowLog.getLogsForTag("GoogleMap").map { it.msg }
        // "my-location layer: true" comes from the stub's isMyLocationEnabled setter, and "padding
        // 200" from a newLatLngBounds camera update that fits all points.
        assertTrue(log.toString(), "my-location layer: true" in log && log.any { it.endsWith("padding 200") })
    }

    @Test
    fun markerTapShowsThePointsSheet() {
        val (activity, sheet) = openSheet()
        val point = activity.mapFragment().pointList[1]
        val view = sheet.requireView()
        assertTrue(sheet.dialog!!.isShowing)
        assertEquals(point.shortAddress, text(view, R.id.addressItem))
        // At the faked 12:00:30 the second point is open, and its closing time is shown in green.
        assertEquals("Открыто до 22:30", text(view, R.id.workTimeItem))
        assertEquals(ContextCompat.getColor(activity, R.color.colorGreen), color(view))
        assertEquals(point.address, text(view, R.id.fullAddressItem))
        // The last camera update centres on the tapped point at zoom 15.
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").last().msg.endsWith("zoom 15.0"))
    }

    @Test
    fun callDialsThePointsPhone() {
        val (_, sheet) = openSheet()
        sheet.requireView().findViewById<View>(R.id.callBtn).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:+7(000)000-00-02", intent.dataString)
        // With activity checks on, an intent that no activity resolves throws
        // ActivityNotFoundException, so the second tap must end in the app's toast.
        shadowOf(app).checkActivities(true)
        sheet.requireView().findViewById<View>(R.id.callBtn).performClick()
        assertEquals("Нет приложения для звонка", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun routeStartsNavigationToThePoint() {
        val (_, sheet) = openSheet()
        sheet.requireView().findViewById<View>(R.id.routeBtn).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("google.navigation:q=43.1293133,131.9261769", intent.dataString)
        // Navigation is aimed at the Google Maps package, so without it the toast at 221 is shown.
        assertEquals("com.google.android.apps.maps", intent.`package`)
        shadowOf(app).checkActivities(true)
        sheet.requireView().findViewById<View>(R.id.routeBtn).performClick()
        assertEquals("Google Карты не установлены", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closingTheSheetShowsAllPointsAgain() {
        val (activity, sheet) = openSheet()
        // Counts the fit-all-points camera updates logged so far: one from opening the points tab,
        // and one more after the sheet closes.
        val fits = { ShadowLog.getLogsForTag("GoogleMap").count { it.msg.endsWith("padding 200") } }
        assertEquals(1, fits())
        sheet.dismiss()
        idle()
        assertEquals(2, fits())
        assertEquals(activity.mapFragment().pointList.size, activity.markers().childCount)
        // Reopens a sheet and recreates the activity with it open; the test passes if this throws
        // nothing.
        activity.markers().getChildAt(1).performClick()
        idle()
        activity.recreate()
        idle()
    }

    @Test
    fun statusFollowsTheClockAndThePointsHours() {
        val activity = start("ru")
        // A bare MapFragment, never attached, is only used to read its point list.
        val points = MapFragment().pointList
        fun status(point: PointModel, hour: Int, minute: Int): Pair<String, Int> {
            setClock(hour, minute)
            // A new sheet per call, shown after setClock(), so its status is worked out at the
            // faked time; its view stays readable after dismiss.
            val sheet = BottomSheetView()
            sheet.currentPointModel = point
            sheet.show(activity.supportFragmentManager, null)
            idle()
            val view = sheet.requireView()
            sheet.dismiss()
            idle()
            return text(view, R.id.workTimeItem) to color(view)
        }
        val green = ContextCompat.getColor(activity, R.color.colorGreen)
        val red = ContextCompat.getColor(activity, R.color.colorRed)
        // Each pair straddles a closing time: 21:59 against 22:00 for point 0, and 22:30 against
        // 22:31 for point 1.
        assertEquals("Открыто до 22:00" to green, status(points[0], 21, 59))
        assertEquals("Закрыто до 09:00" to red, status(points[0], 22, 0))
        assertEquals("Открыто до 22:30" to green, status(points[1], 22, 30))
        assertEquals("Закрыто до 08:00" to red, status(points[1], 22, 31))
        assertEquals("Закрыто до 11:00" to red, status(points[3], 10, 59))
        Locale.setDefault(Locale.ENGLISH)
        // In English the same status uses a 12-hour time with "am".
        assertEquals("Closed until 09:00 am" to red, status(MapFragment().pointListEn[0], 8, 59))
    }
}
