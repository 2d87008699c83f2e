/*
 * Covers stored HTML pages and the news list. The HTML checks are: the menu entries that open
 * Html, Html loading a stored page through the app's content provider, and how its WebView client
 * handles gcon links, web links, links nothing opens and failed parts. The news checks are: the
 * list fetched from the server, its offline notice and the badge reset.
 */
package tri.gcon.gastro2020

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Activities.Html
import tri.gcon.gastro2020.Activities.News.NewsActivity
import tri.gcon.gastro2020.Activities.Settings
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.UI.MenuButton

class HtmlTest : AppTest() {

    @Test
    fun menuOpensTheStoredPages() {
        val home = launch(Home::class.java)
        // Maps a button index to its extras entry count. The button's view id is the index plus
        // one, and the last entry of each dialog opens Html.
        val entries = mapOf(1 to 2, 2 to 3, 3 to 3, 5 to 2, 6 to 4, 8 to 2, 10 to 2)
        for ((button, count) in entries) {
            home.findViewById<MenuButton>(button + 1).performClick()
            val box = dialog().findViewById<LinearLayout>(R.id.buttons_box)
            assertEquals(count, box.childCount)
            box.getChildAt(count - 1).performClick()
            assertEquals(Html::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // Button 8 starts a screen at once, with the page name Oursocietes in its extras.
        home.findViewById<MenuButton>(8).performClick()
        val societies = shadowOf(home).nextStartedActivity
        assertEquals("Oursocietes", societies.getStringExtra("name"))

        val html = launch(Html::class.java, Intent(home, Html::class.java).putExtra("name", "Registration"))
        assertEquals("Registration", html.findViewById<TextView>(R.id.top_title).text.toString())
        val webView = html.findViewById<WebView>(R.id.webview)
        val page = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // The page comes from the app's content provider, not from a file or the network.
        assertEquals("tri.gcon.gastro2020.provider", page.authority)
        val text = html.contentResolver.openInputStream(page)!!.reader().readText()
        assertTrue(text.contains("<h1>Registration</h1>"))

        val client = shadowOf(webView).webViewClient
        // A gcon link opens another stored page, named by the link's host.
        client.shouldOverrideUrlLoading(webView, "gcon://Accommodation/")
        assertEquals("Accommodation", shadowOf(html).nextStartedActivity.getStringExtra("name"))
        client.shouldOverrideUrlLoading(webView, "https://www.event-one.example/register/")
        assertEquals(Intent.ACTION_VIEW, shadowOf(html).nextStartedActivity.action)
        // A link that no app here opens, and a part of the page that fails, leave the page.
        shadowOf(html.application).checkActivities(true)
        // true means the client handled the link itself, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:office@event-one.example"))
        client.onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://www.event-one.example/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }, null)
        // A failed image leaves the page in place, and no notice replaces it.
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        shadowOf(html.application).checkActivities(false)

        html.findViewById<View>(R.id.navigation_settings).performClick()
        assertEquals(Settings::class.java.name, shadowOf(html).nextStartedActivity.component!!.className)
        html.findViewById<View>(R.id.navigation_home).performClick()
        assertEquals(Home::class.java.name, shadowOf(html).nextStartedActivity.component!!.className)

        val missing = launch(Html::class.java, Intent(home, Html::class.java).putExtra("name", "Missing"))
        // A page that is not stored gives an inline notice asking to check the connection.
        val data = shadowOf(missing.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
        assertTrue(data.contains(home.getString(R.string.check_internet_connection)))
    }

    @Test
    fun newsListsNewestFirstAndReadingClearsTheBadge() {
        val url = gConApp.settings.SERVER_URL
        // The first Home gets an unreachable server, so the news screen opened from it meets a
        // refused connection.
        gConApp.settings.SERVER_URL = "http://127.0.0.1:1/"
        val offline = launch(Home::class.java)
        gConApp.settings.SERVER_URL = url
        offline.findViewById<MenuButton>(10).performClick()
        val refused = launch(NewsActivity::class.java, shadowOf(offline).nextStartedActivity)
        waitFor { shows(refused.getString(R.string.check_internet_connection)) }
        assertTrue(rows(refused.window.decorView).isEmpty())

        val controller = Robolectric.buildActivity(Home::class.java).setup()
        val home = controller.get()
        waitFor { !home.updateDialog.isShowing }
        home.findViewById<MenuButton>(10).performClick()
        val news = launch(NewsActivity::class.java, shadowOf(home).nextStartedActivity)
        waitFor { rows(news.window.decorView).isNotEmpty() }
        assertEquals(listOf("Programme change", "Welcome"), rows(news.window.decorView).map { it[0] })
        controller.pause().resume()
        // A text of "0" means the count was set again after reading, since hiding the badge leaves
        // its text as it was.
        waitFor { !home.updateDialog.isShowing && home.newsButton!!.alert.text == "0" }
    }
}
