/*
 * Shows the three-image how-it-works screen in full-screen mode. It picks Spanish images when the
 * configured website id is "2", and Italian images for any other id. It also sets the custom
 * navbar title, wires the back arrow to close with a slide-out-to-right animation, and forwards
 * start and stop to eMMa.
 */
package com.jalvetix.jalvetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.emma.android.eMMa;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;

public class ComoFuncionaActivity extends Activity {
    ImageButton back;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comofunciona);
        JalvetixConfig.getInstance().fullScreen(this);

        ImageView v1 = (ImageView) findViewById(R.id.comofunciona_img1);
        ImageView v2 = (ImageView) findViewById(R.id.comofunciona_img2);
        ImageView v3 = (ImageView) findViewById(R.id.comofunciona_img3);

        // The id comparison ignores case. Any value other than "2" selects the Italian image set.
        if( JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2") ){
        	// All three views switch together, so the images always come from one language set.
        	v1.setImageResource(R.drawable.comofunciona1_es);
        	v2.setImageResource(R.drawable.comofunciona2_es);
        	v3.setImageResource(R.drawable.comofunciona3_es);
        }
        else{
        	v1.setImageResource(R.drawable.comofunciona1_it);
        	v2.setImageResource(R.drawable.comofunciona2_it);
        	v3.setImageResource(R.drawable.comofunciona3_it);
        }

        // Runs after setContentView, since both calls look up views in the inflated layout.
        setTitle();
        configuraBack();

    }

    /**
     * This parameterless overload sits beside Activity's own setTitle methods. It writes the
     * how-it-works label into the custom navbar view, not the window title.
     */
    public void setTitle() {
        RobotoTextView menuTitle = (RobotoTextView) findViewById(R.id.navbar_title);

        menuTitle.setText(getResources().getString(R.string.menu_labelHowWorks));
    }

    /**
     * The back arrow closes the screen with the same exit animation as the system back key.
     */
    private void configuraBack() {
        back = (ImageButton) findViewById(R.id.back_navbar);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.nothing,R.anim.slide_out_to_right);
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return false;
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return url.contains(".js") ? getWebResourceResponseFromString() : super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse getWebResourceResponseFromString() {
            return getUtf8EncodedWebResourceResponse(new StringBufferInputStream("alert('!NO!')"));
        }

        @SuppressLint("NewApi")
        private WebResourceResponse getUtf8EncodedWebResourceResponse(InputStream data) {
            return new WebResourceResponse("text/css", "BASE-64", data);
        }
    }

    /**
     * super.onBackPressed starts finishing the activity, and the transition call must come after
     * it to replace the default exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
        finish();
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    /**
     * Forwards the visible-lifetime callbacks to eMMa, start here and stop in onStop.
     */
    protected void onStart() {
        super.onStart();
        eMMa.onStart(this);
    }

    public void onStop() {
        super.onStop();
        eMMa.onStop(this);
    }
}
