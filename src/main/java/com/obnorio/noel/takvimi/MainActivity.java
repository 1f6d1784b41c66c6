/*
 * Shows a bundled HTML page in a WebView and gives its scripts control of two MediaPlayers loaded
 * from assets. onCreate sets up the WebView client and settings, prepares both players, and then
 * loads the page. When the page finishes, the device language is injected and the view is revealed
 * after a short delay. The lifecycle callbacks pause and resume the background track and WebView
 * timers, and onDestroy releases both players.
 */
package com.obnorio.noel.takvimi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends Activity {
	WebView myWebView;
	MediaPlayer backgroundPlayer;
	MediaPlayer overNoise;
	/**
	 * Set in onPause and read in onResume, so the music restarts only if it was playing when the
	 * activity was paused.
	 */
	boolean was_playing;
	/**
	 * Requires myWebView to be assigned first. If opening or preparing the asset throws
	 * IOException, no object is registered, so scripts find no player under that name.
	 */
	private void setup_player(MediaPlayer player, String filename, final String variable)
	{
		try {
			AssetFileDescriptor afd = getAssets().openFd(filename);
			// The asset can sit inside a larger file, so the offset and length select only its
			// bytes.
			player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			player.prepare();
			// Exposed to page scripts under the given name to control the player
			class JsObject
			{
				@JavascriptInterface
				public void play() {
					// The isPlaying checks make repeated play or pause calls do nothing.
					if (!player.isPlaying())
						player.start();
				}
				@JavascriptInterface
				public void pause() {
					if (player.isPlaying())
						player.pause();
				}
				@JavascriptInterface
				public void seek(int msec) {
					player.seekTo(msec);
				}
			};
			// Registered before the loadUrl at the end of onCreate, so the name exists when the
			// page loads.
			myWebView.addJavascriptInterface(new JsObject(), variable);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
		myWebView = findViewById(R.id.webview);
		final Activity activity = this;
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The trailing void 0 keeps the javascript: URL from replacing the page with its
                // result. For example, this sets window.DEFAULT_LANG to 'en'.
                view.loadUrl("javascript:window.DEFAULT_LANG='"+Locale.getDefault().getLanguage()+"';void 0");
                Runnable r = new Runnable() {
                    public void run() {
                    	myWebView.setVisibility(WebView.VISIBLE);
			    		findViewById(R.id.imageLoading1).setVisibility(RelativeLayout.GONE);
			    		myWebView.requestFocus();
			    	}
                };
                // Waits 100 ms before hiding the loading image and showing the page.
                new Handler().postDelayed(r, 100);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Local file URLs load inside the WebView. Any other URL goes to an external app.
                // If no app can handle it, the exception is swallowed and true is still returned,
                // so the WebView never navigates there.
                if (urlNewString.startsWith("file://"))
                	return false;
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
            	try {
            		startActivity(i);
            	} catch (android.content.ActivityNotFoundException e) {
            	}
                return true;
            }
        });
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		 WebSettings settings = myWebView.getSettings();
		 settings.setJavaScriptEnabled(true);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			 settings.setAllowUniversalAccessFromFileURLs(true);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
		 { 
			 settings.setDomStorageEnabled(true);
		 } 
		 // Stores web databases in the app-private "database" directory.
		 settings.setDatabasePath(this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		 backgroundPlayer = new MediaPlayer();
		 setup_player(backgroundPlayer,"music.mp3","backgroundaudio");
		 // Only the background track loops; the over sound plays once per start.
		 backgroundPlayer.setLooping(true);
		 overNoise = new MediaPlayer();
		 setup_player(overNoise,"over.mp3","overaudio");
		 myWebView.loadUrl("file:///android_asset/index.html");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back steps through WebView history first and falls through to the default handling when
    	// there is none.
    	if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
    		myWebView.goBack();
    		
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
	@Override
    protected void onPause()
    {
		super.onPause();
		was_playing = backgroundPlayer.isPlaying();
		if (was_playing)
			backgroundPlayer.pause();
    	myWebView.pauseTimers();
    }
    
	@Override
    protected void onResume()
    {
		super.onResume();
		if (was_playing)
			backgroundPlayer.start();
    	myWebView.resumeTimers();
    }

	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		// Both players are unusable after release.
		backgroundPlayer.release();
		overNoise.release();
    }
}
