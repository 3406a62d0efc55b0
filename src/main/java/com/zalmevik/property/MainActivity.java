package com.zalmevik.property;

import android.os.Bundle;
import android.webkit.WebView;

import com.zalmevik.property.utils.JsObject;

import org.apache.cordova.CordovaActivity;
import org.xutils.x;

/**
 * The app's start: Cordova's web view, whose native side is the plugins in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything uses xUtils, such as x.http() in GetAppVersionAPI.
        x.Ext.init(getApplication());

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        ((WebView) appView.getView()).addJavascriptInterface(new JsObject(this), "JsObject");
    }
}
