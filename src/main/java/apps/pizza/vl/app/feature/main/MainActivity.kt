/*
 * Shows the store website in a WebView under a bottom navigation bar, and picks the Russian or
 * English site and menu from the device language once in onCreate. A WebViewClient turns Telegram
 * and WhatsApp share links into send intents and copies referral links to the clipboard instead of
 * loading them. The basket, menu and profile tabs load store pages into the same WebView and hide
 * the map container. The points tab shows a fresh MapFragment over it. isRussian must be set
 * before initView runs, because initView and every tab handler read it to pick the URL.
 */
package apps.pizza.vl.app.feature.main

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import apps.pizza.vl.app.R
import apps.pizza.vl.app.feature.map.MapFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Compared with Locale.getDefault().language, which is a lowercase language code such as "ru"
     * or "en".
     */
    private val lang = "ru"
    /**
     * Starts true but is overwritten in onCreate before any view is built, so only the device
     * locale decides it.
     */
    private var isRussian = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isRussian is true only when the language code is exactly "ru" (ru_RU also gives "ru");
        // every other language uses the en menu and en site.
        isRussian = Locale.getDefault().language == lang
        setContentView(R.layout.activity_main)
        // Runs after setContentView because it looks up the WebView by id, and after isRussian is
        // set because it picks the start URL.
        initView()
        initListeners()
        if (!isRussian){
            // Clearing first keeps inflateMenu from adding the English items after the existing
            // ones; the listener set in initListeners stays attached to the view.
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.clear()
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).inflateMenu(R.menu.app_menu_en)
        }
    }

    private fun initView() {
        // The permission request is asynchronous, so the page load below does not wait for the
        // user's answer.
        checkPermission()
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient =
            object : WebViewClient() {
                // Returning true stops the WebView from loading the URL, and false lets it load
                // normally. The checks run in order, so a Telegram link that also contains "?ref="
                // is shared, not copied.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    if (request?.url.toString().contains("tg://msg?text=")){
                        val link = request?.url.toString()
                        val links = link.split("tg://msg?text=")
                        intentMessageTelegram(Uri.decode(links[1]))
                        return true
                    } else if (request?.url.toString().contains("https://api.whatsapp.com/send?text=")){
                        val link = request?.url.toString()
                        val links = link.split("https://api.whatsapp.com/send?text=")
                        intentMessageWhatsApp(Uri.decode(links[1]))
                        return true
                    } else if (request?.url.toString().contains("?ref=")) {
                        toClipboard(request?.url.toString())
                        return true
                    }
                    return false
                }
            }
        if (isRussian){
            findViewById<WebView>(R.id.webView).loadUrl("https://www.store.example")
        }else{
            findViewById<WebView>(R.id.webView).loadUrl("https://www.en.store.example")
        }
    }

    /**
     * Checks only the coarse permission; when it is already granted no request is made, even if
     * fine location was refused.
     */
    private fun checkPermission() {
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            getPermission()
        }
    }

    /**
     * this method calls the location permissions window
     */
    private fun getPermission() {
        // Both levels are asked for in one system dialog, and 10011 is passed as the request code.
        val requestPermissionArray = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ).toTypedArray()
        ActivityCompat.requestPermissions(this, requestPermissionArray, 10011)
    }

    private fun intentMessageTelegram(msg: String) {
        // Targets the Telegram package with plain text, and the chooser wraps the intent in the
        // system share dialog.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.setPackage("org.telegram.messenger")
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        startActivity(Intent.createChooser(intent, "Share with"))
    }

    private fun intentMessageWhatsApp(msg: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.setPackage("com.whatsapp")
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        startActivity(Intent.createChooser(intent, "Share with"))
    }

    private fun toClipboard(textToCopy: String) {
        val clipboardManager: ClipboardManager =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip gets a null label; only the copied text is set.
        val clipData: ClipData = ClipData.newPlainText(null, textToCopy)
        clipboardManager.setPrimaryClip(clipData)
        Toast.makeText(this, "Ссылка скопирована в буфер обмена!", Toast.LENGTH_LONG).show()
    }

    private fun initListeners(){
        // Returning true from the listener marks the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.basketItem -> {
                    if (isRussian){
                        findViewById<WebView>(R.id.webView).loadUrl("https://www.store.example/index.php?route=checkout/cart")
                    }else{
                        findViewById<WebView>(R.id.webView).loadUrl("https://www.en.store.example/index.php?route=checkout/cart")
                    }
                    // Hiding the map container leaves the WebView visible again.
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
                }
                R.id.menuItem -> {
                    if (isRussian){
                        findViewById<WebView>(R.id.webView).loadUrl("https://www.store.example")
                    }else{
                        findViewById<WebView>(R.id.webView).loadUrl("https://www.en.store.example")
                    }
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
                }
                R.id.pointItem -> {
                    // For non-Russian devices, the default locale and resource configuration
                    // switch to English before the map opens. A German device, for example, then
                    // reports "en" from Locale.getDefault().language to the fragment and its
                    // bottom sheet.
                    if (!isRussian){
                        val locale = Locale("en")
                        Locale.setDefault(locale)
                        val config = Configuration()
                        // setLocale is used above API 16, and the locale field on older versions.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            config.setLocale(locale);
                        } else {
                            config.locale = locale;
                        }
                        resources.updateConfiguration(config,resources.displayMetrics);
                    }

                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.VISIBLE
                    supportFragmentManager.beginTransaction().apply {
                        // replace removes any map fragment already in the container, so each tap
                        // builds a new MapFragment, and commit applies the change asynchronously.
                        replace(R.id.mapFrame, MapFragment())
                        commit()
                    }
                }
                R.id.profileItem -> {
                    if (isRussian){
                        findViewById<WebView>(R.id.webView).loadUrl("https://www.store.example/index.php?route=account/order")
                    }else{
                        findViewById<WebView>(R.id.webView).loadUrl("https://www.en.store.example/index.php?route=account/order")
                    }
                    findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
                }
            }
            true
        }

    }
}
