/*
 * Lets page file inputs open the system chooser. onShowFileChooser stores the page's callback and
 * starts the chooser through a launcher registered on the fragment when this client is built. The
 * launcher's result goes back to that stored callback, so the client has to be created early in
 * the fragment's lifecycle.
 */
package org.selnetia.plugins.embeddedwebview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

class EmbeddedWebViewChromeClient(webViewFragment: Fragment, val context: Context): WebChromeClient() {
    val launcher = webViewFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            // parseResult turns the result into the chosen URIs, or null on cancel, which tells
            // the page nothing was picked.
            result -> chooserCallback.onReceiveValue(FileChooserParams.parseResult(result.resultCode, result.data))
    }
    lateinit var chooserCallback: ValueCallback<Array<Uri>>

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        this.chooserCallback = filePathCallback

        showFilePicker(fileChooserParams)
        // Returning true promises the WebView that chooserCallback will be called later.
        return true
    }

    fun showFilePicker(fileChooserParams: FileChooserParams) {
        val intent = fileChooserParams.createIntent()
        val chooser = Intent.createChooser(intent, "select image")
        if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        launcher.launch(chooser)
    }
}
