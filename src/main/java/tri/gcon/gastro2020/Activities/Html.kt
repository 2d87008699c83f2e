package tri.gcon.gastro2020.Activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.MenuItem
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.HtmlObject
import tri.gcon.gastro2020.R

class Html : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        // The extra is required: the !! throws a NullPointerException when the intent carries no
        // "name", before anything is shown.
        val name: String = intent.getStringExtra("name")!!

        val mNavigationView =  findViewById<BottomNavigationView>(R.id.navigation)
        mNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // First record whose name field equals the extra, or null when none matches.
        val hto = db.where(HtmlObject::class.java).equalTo("name", name).findFirst()
        if(hto==null)
        {
            findViewById<WebView>(R.id.webview).loadDataWithBaseURL("","<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>"+getString(R.string.check_internet_connection)+"</body></html>", "text/html", "UTF-8", "");
        }
        else {

            // A policy built with no detections replaces the VM policy of the whole process, so it
            // stays in force after this activity, not only for this page.
            val strictPolicy = StrictMode.VmPolicy.Builder().build()
            StrictMode.setVmPolicy(strictPolicy);

            val webDirectory = applicationContext.getExternalFilesDir("web")
            // Example: name "program" and language 2 give <external files>/web/program_2.html. If
            // getExternalFilesDir returns null, the ?. yields null and the path starts with the
            // text "null".
            val fileLink = webDirectory?.absolutePath + "/" +hto.name +"_"+ gConApp.settings.language +".html"


            val pathHtml: String;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {

                    var f: File = File(fileLink);
                    val contentUri = FileProvider.getUriForFile(
                        applicationContext, this.getApplicationContext()
                            .getPackageName() + ".provider", f
                    );


                    pathHtml = contentUri.toString()
                } else {
                    pathHtml = "file:///" + fileLink
                }

            Log.e("File", pathHtml)
            findViewById<WebView>(R.id.webview).loadUrl(pathHtml)

            // Language 1 picks title_1; every other value picks title_2.
            if (gConApp.settings.language == 1) findViewById<TextView>(R.id.top_title).text = hto.title_1
            else findViewById<TextView>(R.id.top_title).text = hto.title_2

            // One flag drives zoom support, built-in zoom and the on-screen zoom buttons together,
            // so they are all on or all off.
            findViewById<WebView>(R.id.webview).settings.builtInZoomControls = hto.zoom
            findViewById<WebView>(R.id.webview).settings.setSupportZoom(hto.zoom);
            findViewById<WebView>(R.id.webview).settings.displayZoomControls = hto.zoom
        }

        // These settings are applied in both branches above, including for the inline connection
        // message.
        findViewById<WebView>(R.id.webview).getSettings().setJavaScriptEnabled(true);
        findViewById<WebView>(R.id.webview).getSettings().setAllowFileAccess(true);
        findViewById<WebView>(R.id.webview).getSettings().setAllowFileAccessFromFileURLs(false);
        findViewById<WebView>(R.id.webview).getSettings().setAllowUniversalAccessFromFileURLs(false);
        findViewById<WebView>(R.id.webview).getSettings().setLoadWithOverviewMode(true);
        findViewById<WebView>(R.id.webview).getSettings().setMediaPlaybackRequiresUserGesture(true);
        findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)

        // Any exception while installing the client is caught and dropped, leaving the WebView
        // without this client.
        try {
            findViewById<WebView>(R.id.webview).setWebViewClient(object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    // gcon://<name>/ links open another Html page, everything else goes to an external app
                    val newURL = url.toLowerCase()
                    if (newURL.indexOf("gcon://") != -1) {
                        val nameNewHtml =
                            url.substring("gcon://".length, url.length - 1)
                        val intent = Intent(
                            this@Html,
                            Html::class.java
                        )
                        // Each such link starts a further Html activity on top of this one, so
                        // back returns to the linking page.
                        intent.putExtra("name", nameNewHtml)
                        startActivity(intent)
                        return true
                    }
                    // Every other link goes to an external app, where one handles it. Returning true
                    // keeps this WebView from navigating itself.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // When no app accepts the link, the exception is dropped and nothing happens;
                    // true is still returned.
                    try {
                        startActivity(i)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // A load error of the page itself replaces the whole page with the connection
                    // message; one of a part of it (an image, a script) leaves the page.
                    super.onReceivedError(view, request, error)
                    if (request?.isForMainFrame == true) findViewById<WebView>(R.id.webview)
                        .loadDataWithBaseURL(
                            "",
                            "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>" + getString(
                                R.string.check_internet_connection
                            ) + "</body></html>",
                            "text/html",
                            "UTF-8",
                            ""
                        );
                }
            })
        }
        catch (e:Exception)
        {

        }
    }


    /**
     * A Home tap clears the fragment back stack, then starts Home with FLAG_ACTIVITY_CLEAR_TOP and
     * finishes this activity. A Settings tap opens Settings on top and keeps this page.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {

                R.id.navigation_home -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    gConApp.needUpdate = false
                    val intent = Intent(this@Html, Home::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }
                R.id.navigation_settings -> {
                    val intent = Intent(this@Html, Settings::class.java)
                    this@Html.startActivity(intent)
                }
            }
            // Returning true marks the tapped item as selected, for any item.
            return true
        }
    }

    override fun onBackPressed() {
        gConApp.needUpdate = false
        super.onBackPressed()
    }

}
