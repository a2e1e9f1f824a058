/*
 * Shows a book player, drawn by LBSurfaceView in landscape, inside a centred 4:3 frame, with a
 * home icon, a hidden options WebView, two sampler buttons and a quit cover image laid over it.
 * The view and the WebView's JavaScript bridge both send Messages carrying an "action" string to
 * viewHandler. The handler then changes those overlays, plays or stops looping background music,
 * opens links or a PDF in other apps, or passes any unknown action to m_view.gotoPage. Preferences
 * are read on create and again after the settings screen, and are sent to the view as one
 * comma-separated string. The showSettings and showPdf flags make the lifecycle methods leave the
 * view and wake lock alone while another screen is expected to be in front.
 */
package com.tellelor.wanderfulapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * A single activity owns every overlay view, the music player and the wake lock, so each handler
 * branch and lifecycle method changes this shared state directly.
 */
public class LBActivity extends Activity
{ 
    /**
     * The frame is sized playerWidth by deviceHeight and holds the surface view with every overlay
     * stacked on top of it, so overlay offsets are measured from the frame's top-left corner.
     */
    FrameLayout fl;
    
    LBSurfaceView m_view;
    /**
     * Assigned near the end of onCreate and passed to m_view; JavaScriptInterface.action also
     * posts to it, so it must exist before the options page loads.
     */
    Handler viewHandler;
    
    boolean pageMenuLoaded = false;
    /**
     * Set by the control-page actions and cleared by showHome and hideHome; a long press jumps to
     * the control page only while it is false.
     */
    boolean controlPage = false;
    
    /**
     * Holds the last action that fell through to the handler's default branch, which forwards it
     * to the view as a page name.
     */
    String selected_thumb;
    
    /**
     * Null until music starts; the options action releases any existing player before it creates a
     * new one.
     */
    MediaPlayer mediaPlayer;
    
    /**
     * Acquired in onResume and released in onPause, so the two calls stay paired except when one
     * of the flags below makes both return early.
     */
    PowerManager.WakeLock m_wakeLock;
    
    SharedPreferences prefs;
    
    /**
     * While true, onPause, onStop and onResume return early; onResume clears it after re-reading
     * preferences.
     */
    boolean showSettings = false;
    /**
     * Set just before a PDF viewer is launched so the lifecycle methods skip their usual work;
     * onResume clears it.
     */
    boolean showPdf = false;
    boolean showUrls = false;
    
    /**
     * Both are overwritten from preferences by initSettings; they gate flings and the long press.
     */
    boolean allowSwipeMotion = true;
    boolean allowSkipIntro = true;
    
    /**
     * Remembered from showQuitPageImage so that a later "buy_book none" action knows which book to
     * use.
     */
    String sampler_product = "none";
    
    ImageView tabright_imageview;
    ImageView home_imageview;
    ImageView sampler_kid_imageview, sampler_parent_imageview, sampler_quit_imageview;
    Button quitno_button, quityes_button;
    
    /**
     * The width and height taken from the intent bundle are overwritten in onCreate: playerWidth
     * becomes deviceHeight*4/3, so on an 1280x800 screen the player is 1066 wide.
     */
    int playerWidth = 0;
    int playerHeight = 0;
    int deviceWidth = 0;
    int deviceHeight = 0;
    float deviceDensity = 0;
	
	String bookTitle = "";
	/**
	 * The app's files directory; the options page, music, cover bitmaps, URL list and PDFs are all
	 * read from here.
	 */
	String cachePath;
	
	/**
	 * Filled lazily by createUrlMapping on the first view_app or rate_app action, then reused.
	 */
	HashMap<String, String> urlmap = null;

    
    /**
     * Finds the home-icon offset for the current page, trying the most specific key first:
     * major.minor, then major alone, then the global UI/UIHomeIconNudge key. For example,
     * 0x00030002 gives major 3 and minor 2, so the first key tried is
     * "UIHomeNudge/UIHomeNudgePage3.2". A value such as "12 , -4" yields {12, -4}, and when no key
     * is found the result is {0, 0}.
     */
    public int[] getNudges(HashMap<String, String> md)
    {
    int xNudge, yNudge;
    int major, minor;
    int majorMinor;
    String hs;
    
        xNudge = yNudge = 0;

        // Page number is packed as (major << 16) | minor
        majorMinor = m_view.jniGetPageMajorMinor();
        major = majorMinor >> 16;
        minor = majorMinor & 0xffff;

        hs = md.get(String.format("UIHomeNudge/UIHomeNudgePage%d.%d", major, minor));
        if (hs == null)
            hs = md.get(String.format("UIHomeNudge/UIHomeNudgePage%d", major));
        if (hs == null)
            hs = md.get("UI/UIHomeIconNudge");

        if (hs != null)
        {
            Scanner scanner = new Scanner(hs);

            xNudge = scanner.nextInt();

            // Skips the separator token between the two numbers, so a nudge value needs three
            // whitespace-separated tokens.
            scanner.next();

            yNudge = scanner.nextInt();
        }

        return(new int[] { xNudge, yNudge });
    }

    /**
     * Builds the whole screen in order: window flags, the centred frame, the surface view,
     * preferences, the overlays, and finally the message handler that drives the overlays.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
	    Bundle bundle = this.getIntent().getExtras();
		playerWidth = bundle.getInt("playerWidth");
		playerHeight = bundle.getInt("playerHeight");
		deviceWidth = bundle.getInt("deviceWidth");
        
        Window w = getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.main);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // The wake lock is only created here; onResume acquires it.
        m_wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "LBActivity");
        
        // onTouchEvent feeds this detector, and LearnGestureListener turns long presses and flings
        // into page jumps.
        mGestureDetector = new GestureDetector(this, new LearnGestureListener());
        
        // Writes the default values from the prefs resource once; passing false stops later
        // launches from overwriting what the user has changed.
        PreferenceManager.setDefaultValues(this, R.layout.prefs, false);
        prefs = this.getSharedPreferences("com.tellelor.Sampler_preferences", MODE_PRIVATE);
        
        allowSkipIntro = prefs.getBoolean("skipTitleCheckBox", false);
        
        // Landscape: make sure that width is the larger side
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;
		deviceDensity = metrics.density;
		
		// The metrics can report portrait sizes before the orientation takes effect, so the sides
		// are swapped to keep deviceWidth as the longer one.
		if (deviceWidth < deviceHeight)
		{
			int temp;
			temp = deviceWidth; deviceWidth = deviceHeight; deviceHeight = temp; 
		}
		
		// On this one device model, 20 pixels are taken off the usable height.
		if (Build.MODEL.equals("Kindle Fire")) 
			deviceHeight -= 20;
		
		// With a 4:3 player the height fixes the width; on 1280x800 this gives 800*4/3 = 1066 by
		// integer division.
		playerWidth = deviceHeight*4/3;
        
		cachePath = getApplicationContext().getFilesDir().getAbsolutePath();

        // A fling must travel 15% of the player width, for example 1066*15/100 = 159 pixels; the
        // static field keeps this value for the gesture listener.
        int swipeOffset = playerWidth*15/100;
        SWIPE_MIN_DISTANCE = swipeOffset;
    	
        fl = new FrameLayout(this);
        
        LinearLayout ln = (LinearLayout)findViewById(R.id.mainLayout);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(playerWidth,deviceHeight);
        
        // The left margin centres the frame on the screen: (1280-1066)/2 = 107 pixels.
        params.setMargins(Math.round(deviceWidth-playerWidth)/2, 0, 0, 0);
		
        ln.addView(fl, params);
        
        // The view must exist before initSettings runs, because initSettings sends the settings to
        // it.
        m_view = new LBSurfaceView(this, playerWidth, deviceHeight);
        m_view.requestFocus();
        
        fl.addView(m_view);
        
        initSettings();
        
        SharedPreferences wfs_prefs = getApplicationContext().getSharedPreferences("WANDERFUL", MODE_PRIVATE);
        String jumpToControlPage = wfs_prefs.getString("skipTo", "");
		
		// A stored "skipTo" value of "control" opens the control page at once and bypasses the
		// intro.
		if (jumpToControlPage != null && jumpToControlPage.equals("control"))
		{
			m_view.gotoPage("control");
		}
        
        // Create Home icon
        LinearLayout ll;
        ll = new LinearLayout(this);
        home_imageview = new ImageView(getApplicationContext());
        
        home_imageview.setImageResource(R.drawable.home);
        
        Bitmap updatedLogo = BitmapFactory.decodeResource(getResources(), R.drawable.home);
        		
        // Sizes are scaled from a 1024x768 design. With 1066x800, width = 1066*74/1024+2 = 79 and
        // height = 800*52/768 = 54, and a top padding of 800-54 = 746 puts the icon on the frame's
        // bottom edge.
        int width = Math.round(playerWidth*74/1024+2);
        int height = Math.round(deviceHeight*52/768);
        
        updatedLogo = Bitmap.createScaledBitmap(updatedLogo, width, height, true);
        
        home_imageview.setImageBitmap(updatedLogo);
        home_imageview.setPadding(0, deviceHeight-height, 0, 0);

        fl.addView(home_imageview);
        home_imageview.setVisibility(View.GONE);
        
        // Id 991 is how the handler and the lifecycle methods find this WebView again; it stays
        // hidden until the options action.
        WebView wv1 = new WebView(this);
        wv1.setId(991);
		fl.addView(wv1);
		wv1.setVisibility(View.GONE);
        
        ll = new LinearLayout(this);
        sampler_kid_imageview = new ImageView(getApplicationContext());
        sampler_kid_imageview.setId(5001);
        sampler_kid_imageview.setImageResource(R.drawable.sampler_decide_inafight_kid);
        
        updatedLogo = BitmapFactory.decodeResource(getResources(), R.drawable.sampler_decide_inafight_kid);
        
        // This bitmap is scaled up by the screen density and then marked DENSITY_DEFAULT, so
        // drawing scales it back down by that same density; xPadding and yPadding hold the
        // unscaled size that is used for centring.
        width = Math.round(playerWidth*507*deviceDensity/1024);
        height = Math.round(deviceHeight*222*deviceDensity/768);
        int xPadding = Math.round(playerWidth*507/1024);
        int yPadding = Math.round(deviceHeight*222/768);
        int topMargin = Math.round(deviceHeight*113/768);
        
        updatedLogo = Bitmap.createScaledBitmap(updatedLogo, width, height, true);
        updatedLogo.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        
        sampler_kid_imageview.setImageBitmap(updatedLogo);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centres the kid button using its unscaled width: (1066-527)/2 = 269 on a 1066-wide
        // player.
        params.setMargins((playerWidth-xPadding)/2, topMargin, 0, 0);
        ll.addView(sampler_kid_imageview, params);
        sampler_kid_imageview.setVisibility(View.GONE);
        
        fl.addView(ll);
        
        ll = new LinearLayout(this);
        sampler_parent_imageview = new ImageView(getApplicationContext());
        sampler_parent_imageview.setId(5002);
        sampler_parent_imageview.setImageResource(R.drawable.sampler_decide_inafight_parent);
        
        updatedLogo = BitmapFactory.decodeResource(getResources(), R.drawable.sampler_decide_inafight_parent);
        
        // Unlike the kid button, this one is scaled without density, so its own width is used to
        // centre it.
        width = Math.round(playerWidth*557/1024);
        height = Math.round(deviceHeight*99/768);
        topMargin = Math.round(deviceHeight*587/768);
        
        updatedLogo = Bitmap.createScaledBitmap(updatedLogo, width, height, true);
        
        sampler_parent_imageview.setImageBitmap(updatedLogo);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((playerWidth-width)/2, topMargin, 0, 0);
        ll.addView(sampler_parent_imageview, params);
        sampler_parent_imageview.setVisibility(View.GONE);
        
        fl.addView(ll);
        
        // Set Quit page cover image; it shares the parent button's layout
        LinearLayout parentLayout = ll;
        ll = new LinearLayout(this);
        sampler_quit_imageview = new ImageView(getApplicationContext());
        
        width = Math.round(playerWidth*372/1024);
        topMargin = Math.round(deviceHeight*536/768);
        
        // Loads a default cover so the view holds a bitmap before any product is known;
        // showQuitPageImage replaces it later.
        setQuitPageImage(sampler_quit_imageview, cachePath + "/sampler_cover_inafight.bmp");
        
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Uses the same 372/1024 width that setQuitPageImage scales to, so the image is centred in
        // the frame.
        params.setMargins((playerWidth-width)/2, topMargin, 0, 0);
        parentLayout.addView(sampler_quit_imageview, params);
        sampler_quit_imageview.setVisibility(View.GONE);
        
        fl.addView(ll);

        // Each sampler button sends its own page name to the view: the kid image asks for the next
        // sample and the parent image for the next page.
        sampler_kid_imageview.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_view.gotoPage("sampler_next_sample");
            }
        });
        
        sampler_parent_imageview.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_view.gotoPage("sampler_next_page");
            }
        });
        
        // Created on the main thread during onCreate, so every message, including those posted
        // from the JavaScript bridge, is handled on the UI thread where views may be changed.
        viewHandler = new Handler(){
            public void handleMessage(Message msg)
            {
                // get the bundle from the message
            	final Bundle data = msg.getData();

                String action = data.getString("action");
                
                // The tests run in order, and several use contains rather than equals: an action
                // that has "debug", "buy_book", "view_url", "view_app", "rate_app" or "view_pdf"
                // anywhere in it is handled by the first matching branch and never reaches the
                // default.
                if (action.contains("debug"))// do nothing
                {
                	
                }
                else if(action.equals("storyClick"))// do nothing
                {
                }
                else if (action.equals("readBtnClick") || action.equals("playBtnClick"))
                {
					controlPage = true;
                }
                else if (action.equals("optionsBtnClick"))
                {
                	controlPage = true;
                	
                	WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.VISIBLE);
	                // The bridge is registered as "Android", so the options page's JavaScript
	                // calls action(), which loops back into this same handler.
	                wv.setWebViewClient(new myWebClient());
	                wv.getSettings().setJavaScriptEnabled(true);
	                
                    Context ctx = getApplicationContext();
                    wv.addJavascriptInterface(new JavaScriptInterface(ctx), "Android");
	                
	                WebSettings settings = wv.getSettings();
	                settings.setBuiltInZoomControls(true);
	                settings.setSupportZoom(true);
	                settings.setLoadWithOverviewMode(true);
	                // Together with overview mode and a wide viewport, an initial scale of 1 lets
	                // the page fit the view's width.
	                wv.setInitialScale(1);
	                settings.setUseWideViewPort(true);
	                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	                
	                wv.loadUrl("content://com.tellelor.SamplerUS" + cachePath + "/options.html"); // Content provider
            	
	                // Releasing the old player first means only one player holds the music file.
	                if (mediaPlayer != null)
	                	mediaPlayer.release();
	                mediaPlayer = new MediaPlayer();
		            
		            try
		            {
		            	mediaPlayer.setDataSource("content://com.tellelor.SamplerUS" + cachePath + "/background_music.mp3");
		                mediaPlayer.setLooping(true);
		                // prepare is synchronous; if any step throws, the exception is swallowed
		                // and the options page simply has no music.
		                mediaPlayer.prepare();
		                mediaPlayer.start();
		            }
		            catch (Exception ex)
		    		{
		                // error handling
		    		}
                }
                else if (action.equals("quitBtnClick"))
                {
                	controlPage = true;
                	finish();
                }
                else if (action.equals("controlPageInit"))
                {
                	controlPage = true;
                }
                else if (action.equals("previewsBtnClick"))
                {
                }
                else if (action.equals("settings"))
                {
                	// Go to preferences screen
                	Intent i = new Intent(LBActivity.this, PrefsActivity.class);
                	// showSettings makes onPause and onStop skip their work while the preferences
                	// screen is in front; onResume then re-applies the settings.
                	startActivity(i);

                	showSettings = true;
                }
                else if (action.equals("goto credits"))
				{
					// Leaving the options page follows the same pattern in several branches: hide
					// the WebView, stop any playing music, then act.
					WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.GONE);
	            	
	            	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				    {
	            		mediaPlayer.stop();
				    }
	            	
					m_view.gotoPage("goto credits");
				}
                else if (action.equals("showHome"))
                {
                	controlPage = false;
                	
                	if(home_imageview != null)
			        {
                		// isShown also checks the parent views, so the icon is set visible
                		// whenever it is not actually on screen.
                		if(home_imageview.isShown() == false)
                			home_imageview.setVisibility(View.VISIBLE);
			        }
                }
                else if (action.equals("hideHome"))
                {
                	controlPage = false;
                	
                	if(home_imageview != null)
			        {
                		if(home_imageview.isShown() == true)
                			home_imageview.setVisibility(View.GONE);
			        }
                }
                else if (action.equals("showSamplerButtons"))
				{
					// The drawable name comes from the product, so product "inafight" selects
					// sampler_decide_inafight_kid and sampler_decide_inafight_parent.
					String resName = "sampler_decide_" + data.getString("product") + "_kid";
					int id = getResources().getIdentifier(resName, "drawable", getPackageName());
					sampler_kid_imageview.setImageResource(id);
					sampler_kid_imageview.setVisibility(View.VISIBLE);
					
					resName = "sampler_decide_" + data.getString("product") + "_parent"; 
					id = getResources().getIdentifier(resName, "drawable", getPackageName());
					sampler_parent_imageview.setImageResource(id);
					sampler_parent_imageview.setVisibility(View.VISIBLE);
				}
                else if (action.equals("hideSamplerButtons"))
				{
                	sampler_kid_imageview.setVisibility(View.GONE);
                	sampler_parent_imageview.setVisibility(View.GONE);
				}
                else if (action.equals("showQuitPageImage"))
				{
					sampler_product = data.getString("product");

					// Covers are bitmaps in the files directory named by product, for example
					// cachePath + "/sampler_cover_inafight.bmp".
					String cover_filename = cachePath + "/sampler_cover_" + sampler_product + ".bmp";
					setQuitPageImage(sampler_quit_imageview, cover_filename);
					
					sampler_quit_imageview.setVisibility(View.VISIBLE);
				}
                else if (action.equals("hideQuitPageImage"))
				{
                	sampler_quit_imageview.setVisibility(View.GONE);
				}
                else if (action.equals("positionHomeIcon"))
				{
					// The engine's position, moved by the OUTLINE.TXT nudge of the current page
					int[] nudges = getNudges(LBOutline.Load(getResources()));
					// getNudges reads the page from m_view when the message is handled, so the
					// offset matches the page that is showing at that moment.
					home_imageview.setPadding(data.getShort("x") + nudges[0], data.getShort("y") + nudges[1], 0, 0);
				}
                else if (action.equals("music_off"))
				{
					stopBackgroundMusic();
				}
                else if (action.equals("hide"))
                {
                	WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.GONE);
	            	
	            	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				    {
	            		mediaPlayer.stop();
				    }
	            	
                	m_view.gotoPage("hide");
                }
                else if (action.contains("buy_book"))
                {
                	WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.GONE);
	            	
	            	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				    {
	            		mediaPlayer.stop();
				    }
	            	
                	// The action has the form "buy_book <name>". "none" means the last sampler
                	// product, and the name is lowercased before matching, so "buy_book none"
                	// after product "InAFight" picks the inafight page. Unknown names open the
                	// publisher's home page, and the activity finishes after the browser is
                	// started.
                	String[] arr = action.split(" ");
                	Uri url;
                	String book = arr[1];
                	
                	if (book.equals("none"))
                		book = sampler_product;
                	
                	book = book.toLowerCase();
                	
                	if (book.equals("ruffsbone"))
						url = Uri.parse("http://publisher.example/livingbooks_ruffs_bone.html"); 	
					else if (book.equals("arthursbd"))
						url = Uri.parse("http://publisher.example/livingbooks_arthur_birthday_mmmcake.html"); 
					else if (book.equals("inafight"))
						url = Uri.parse("http://publisher.example/livingbooks_berenstain_bears_get_in_a_fight.html"); 
					else if (book.equals("harry"))
						url = Uri.parse("http://publisher.example/livingbooks_harry_haunted_house.html"); 
					else if (book.equals("monster"))
						url = Uri.parse("http://publisher.example/livingbooks_littlemonster.html"); 
					else if (book.equals("arthurstt"))
						url = Uri.parse("http://publisher.example/livingbooks_arthur_teacher_trouble.html"); 
					else if (book.equals("tortoise"))
						url = Uri.parse("http://publisher.example/livingbooks_tortoiseandthehare.html"); 
					else
						url = Uri.parse("http://publisher.example"); 
                	
                	Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                    
                    finish();
                }
                else if (action.contains("view_url"))
                {
                	WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.GONE);
	            	
	            	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				    {
	            		mediaPlayer.stop();
				    }
	            	
					showUrls = true;
					
                	// The second space-separated token is the URL. If starting a viewer throws,
                	// the publisher's home page is opened instead, and the activity finishes
                	// either way.
                	String[] arr = action.split(" ");
                	
                	String url_to_api = arr[1];
                	
                	if (url_to_api == null)
                		url_to_api = "http://www.publisher.example";
                	
                	try
                	{
                		Uri url = Uri.parse(url_to_api);
                		startActivity(new Intent(Intent.ACTION_VIEW, url));
                	}
                	catch(Exception e)
                	{
                		Uri url = Uri.parse("http://www.publisher.example");
                    	startActivity(new Intent(Intent.ACTION_VIEW, url));
                	}
                	
                	finish();
                }
                else if (action.contains("view_app"))
                {
                	WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.GONE);
	            	
	            	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				    {
	            		mediaPlayer.stop();
				    }
	            	
					showUrls = true;
					
                	String[] arr = action.split(" ");
                	
                	// The lookup key is "tabeo_" plus the second token. When that key is missing,
                	// the fallback is the key made of the device brand plus "_default", and any
                	// launch failure opens the publisher's site. This branch does not finish the
                	// activity.
                	String variable = "tabeo_" + arr[1];
                	
                	// Read URL mapping from file
					if (urlmap == null)
                		createUrlMapping();
					
					String url_to_api = urlmap.get(variable);
                	
                	if (url_to_api == null)
                		url_to_api = urlmap.get(android.os.Build.BRAND + "_default");
                	
                	try
                	{
                		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                		marketIntent.setData(Uri.parse(url_to_api)); // Open from market
                        startActivity(marketIntent);
                	}
                	catch(Exception e)
                	{
                		Uri url = Uri.parse("http://publisher.example");
                    	startActivity(new Intent(Intent.ACTION_VIEW, url));
                	}
                }
                else if (action.contains("rate_app"))
                {
                	WebView wv;
	            	wv = (WebView)findViewById(991);
	            	wv.setVisibility(View.GONE);
	            	
	            	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
				    {
	            		mediaPlayer.stop();
				    }
	            	
					showUrls = true;
					
                	// The key is the device brand plus "_rateapp", so with brand b the entry named
                	// b_rateapp in android_urls.txt is used.
                	String variable = android.os.Build.BRAND + "_rateapp";
                	
                	// Read URL mapping from file
					if (urlmap == null)
                		createUrlMapping();
					
                	String url_to_app = urlmap.get(variable);
                	
                	if (url_to_app == null)
                		url_to_app = "http://www.publisher.example";
                	
                	try
                	{
                		Uri url = Uri.parse(url_to_app); // Open from storefront
                    	startActivity(new Intent(Intent.ACTION_VIEW, url));
                	}
                	catch(Exception e)
                	{
                		Uri url = Uri.parse("http://www.publisher.example");
                    	startActivity(new Intent(Intent.ACTION_VIEW, url));
                	}
                	
                	finish();
                }
                else if (action.contains("view_pdf"))
                {
                	try
                	{
                		// The PDF is the overview file unless the action contains "Preview", in
                		// which case the preview file is used.
                		String filename = "Classroom Activities Overview.pdf";
                		
                		if (action.contains("Preview"))
                			filename = "Classroom Activities Preview.pdf";
                		
						File pdfFile = new File(cachePath, filename);  
						
						// The file sits in the app's private files directory, so it is exposed
						// through this FileProvider authority as a content URI instead of a file
						// path.
						Uri pdfPath = FileProvider.getUriForFile(LBActivity.this, "com.tellelor.SamplerUS.fileprovider", pdfFile);

		                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);   
		                pdfIntent.setDataAndType(pdfPath, "application/pdf");   
		                
		                // Grant read access to every app that can handle the PDF
		                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
		                
		                for (ResolveInfo resolveInfo : resInfoList) 
		                {
		                    String packageName = resolveInfo.activityInfo.packageName;
		                    // Read access is granted to each package that can resolve the intent,
		                    // so whichever viewer the user picks can open the URI.
		                    grantUriPermission(packageName, pdfPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                }
		                
		                try
		                {  
		                	// showPdf is set before the viewer starts, so onPause and onStop skip
		                	// pausing the view and releasing the wake lock. onResume clears it, and so
		                	// does the catch below when no viewer starts.
		                	stopBackgroundMusic();
		                	showPdf = true;
		                	startActivity(pdfIntent);
		                } 
		                catch (ActivityNotFoundException e) 
		                {
		                	showPdf = false;
	                        Context context=LBActivity.this;
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							// set title
							alertDialogBuilder.setTitle("PDF reader not found");
							// set dialog message
							alertDialogBuilder
								.setMessage("Download a free reader from Android Market?")
								.setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {
									// "Yes" sends the user to a store listing for a PDF reader;
									// "No" just closes the dialog.
									public void onClick(DialogInterface dialog,int id) {
										Intent marketIntent = new Intent();
										marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader")); // Open from market
					                    startActivity(marketIntent);
									}
								  })
								.setNegativeButton("No, Thanks",null);
		
								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();
		
								// show it
								alertDialog.show();
		                } 
		            }
	            	catch(Exception ex)
	            	{
	            		// Catches failures before launch, such as FileProvider refusing a path
	            		// outside its configured roots, and shows the exception text.
	            		Toast.makeText(LBActivity.this, "Sorry, we could not open the file... " + ex.toString(), Toast.LENGTH_LONG).show(); 
	            	}
	            }
                else
                {
                    // Any other action is treated as a page or thumbnail name and passed to the
                    // view unchanged.
                    selected_thumb = action;
                    m_view.gotoPage(action);
                }
            }
        };
        
        // Registered last, so every overlay used by the handler already exists before the view can
        // send its first message.
        m_view.setLBActivityHandler(viewHandler);
        
    }
    
    /**
     * Decodes a bitmap from the given path and scales it to 372/1024 of the player width and
     * 288/768 of the device height; on 1066x800 that is 387x300.
     */
    public void setQuitPageImage(ImageView imageview, String filename)
    {
		Bitmap updatedLogo;
		int width;
		int height;
		int topMargin;
    	
    	updatedLogo = BitmapFactory.decodeFile(filename);
        
        width = Math.round(playerWidth*372/1024);
        height = Math.round(deviceHeight*288/768);
        topMargin = Math.round(deviceHeight*536/768);
        
        updatedLogo = Bitmap.createScaledBitmap(updatedLogo, width, height, true);
        
        imageview.setImageBitmap(updatedLogo);
    }
    
    /**
     * Reads android_urls.txt into urlmap and keeps only lines that contain the device brand
     * followed by an underscore. Each kept line is split on runs of spaces into a key and a URL,
     * and a later duplicate key overwrites an earlier one. The map is created before reading, so
     * after a read error it remains empty but not null, and lookups return null.
     */
    public void createUrlMapping()
    {
	    urlmap = new HashMap<String, String>();
	    
	    try 
	    {
	    	String var, url;
	    	
	    	FileInputStream fstream = new FileInputStream(cachePath + "/android_urls.txt");
	    	DataInputStream in = new DataInputStream(fstream);
	    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	String strLine;
	    	String[] arr;
	    	
	    	//Read File Line By Line
	    	while ((strLine = br.readLine()) != null)   
	    	{
	    		// The brand prefix is matched anywhere in the line, not only at the start of the
	    		// key.
	    		if (strLine.contains(android.os.Build.BRAND + "_"))
	    		{
	    			arr = strLine.split(" +");
		    		var = arr[0];
		    		url = arr[1];
		    		
		    		urlmap.put(var, url);
	    		}
	    	}
	    	
	    	in.close();
	    	br.close();
	    }
	    catch (Exception e) 
	    {
	    	// Ignore a missing or unreadable mapping file
	    }
    }

    /**
     * Reads the checkbox preferences, refreshes the two gesture flags, and sends the rest to the
     * view as key,value pairs, for example
     * "purchase,false,patience,true,,story,false,hotspot,true" with an empty field between
     * patience and story.
     */
    public void initSettings()
    {
    	boolean usePurchase = prefs.getBoolean("enablePurchaseCheckBox", false);
		boolean usePatience = prefs.getBoolean("patienceCheckBox", false);
		boolean useInteraction = prefs.getBoolean("storyCheckBox", false);
		allowSwipeMotion  = prefs.getBoolean("swipesCheckBox", false);
		allowSkipIntro  = prefs.getBoolean("skipTitleCheckBox", false);
		boolean useHotspot = prefs.getBoolean("hotspotCheckBox", false);
		// Create formated settings string
		String newSettings = "purchase," + String.valueOf(usePurchase) + ",patience," + String.valueOf(usePatience) + ",," + "story," + String.valueOf(useInteraction) + ",hotspot," + String.valueOf(useHotspot);
		
		// Changes new setting in native FW
		m_view.changeSettings(newSettings);
    }
    
    /**
     * MediaPlayer.create returns null when the source cannot be prepared; the NullPointerException
     * from setLooping is then caught, and mediaPlayer stays null.
     */
    public void startBackgroundMusic()
    {
    	mediaPlayer = MediaPlayer.create(this, Uri.parse("content://com.tellelor.SamplerUS" + cachePath + "/background_music.mp3"));
        
        try
        {
        	mediaPlayer.setLooping(true);
        	mediaPlayer.start();
        }
        catch (Exception ex)
		{
            // error handling
		}
    }
    
    /**
     * Stops and releases the player only when it is playing, then clears the field; a player that
     * is paused or already stopped is kept.
     */
    public void stopBackgroundMusic()
    {
    	if (mediaPlayer != null) 
	    {
		    if (mediaPlayer.isPlaying()) 
		    {
		    	mediaPlayer.stop();
		    	mediaPlayer.release();
		    	mediaPlayer = null;
		    }
	    }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tells the view to shut down, then System.exit ends the whole process.
     */
    public void onDestroy()
    {
        super.onDestroy();
        
        m_view.onDestroy();
        
        System.exit(0);
    }
    
    
    /**
     * When the settings screen or a PDF viewer is in front, the view keeps running and the wake
     * lock stays held; otherwise the view is paused and the lock from onResume is released.
     */
    public void onPause()
    {
        super.onPause();
        
        if (showSettings)
        	return;
        
        if (showPdf)
        	return;
        
        m_view.onPause();
        m_wakeLock.release();
    }

    /**
     * Each flag path returns before the view is resumed or the lock is acquired, which mirrors
     * onPause skipping the pause and release.
     */
    public void onResume()
    {
        super.onResume();
        
        if (showSettings)
        {
        	initSettings();
        	showSettings = false;
        	return;
        }
        
        if (showPdf)
        {
        	showPdf = false;
        	return;
        }

        m_view.onResume();
        m_wakeLock.acquire();
    }

    /**
     * When the activity is hidden for any other reason, the options page and music are shut and
     * the view is sent to its home page.
     */
    public void onStop()
    {
        super.onStop();
        
        if (showSettings)
        	return;
        
        if (showPdf)
        	return;
        
        WebView wv;
    	wv = (WebView)findViewById(991);
    	wv.setVisibility(View.GONE);
    	
    	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
	    {
    		mediaPlayer.stop();
	    }
    	
        m_view.gotoPage("homeBtnClick");
    }
    
    /**
     * super is not called, so Back does not finish the activity; the view decides what
     * "backBtnClick" does.
     */
    public void onBackPressed() 
    {
    	WebView wv;
    	wv = (WebView)findViewById(991);
    	wv.setVisibility(View.GONE);
    	
    	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
	    {
    		mediaPlayer.stop();
	    }
    	
        m_view.gotoPage("backBtnClick");
    }
    
    private GestureDetector mGestureDetector;
	 /**
	  * This static default is replaced in onCreate by 15% of the player width.
	  */
	 static int SWIPE_MIN_DISTANCE = 100;

    View.OnTouchListener mGestureListener;
	 
	 @Override
    public boolean onTouchEvent(MotionEvent event)
    {
         // Feed the gesture detector but never consume the event
         mGestureDetector.onTouchEvent(event);
         
         return false;
    }

	 class LearnGestureListener extends GestureDetector.SimpleOnGestureListener
	 {

	        @Override
	        public void onLongPress(MotionEvent e) {
	        	if (controlPage == false  ) {

	        		if (allowSkipIntro == false)
	        			return;

	        		m_view.gotoPage("control");
	        	}

	        }
			
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	        {
				if (allowSwipeMotion == false)
	            	return false;
				
	            float dist = e1.getX() - e2.getX();
	            if (Math.abs(dist) > SWIPE_MIN_DISTANCE)
	            {
	                if (dist > 0)
	                {
						int basePaddingFromLeft = Math.round((deviceWidth-playerWidth)/2) + playerWidth;
						
						if (e1.getX() > basePaddingFromLeft - SWIPE_MIN_DISTANCE)
							m_view.gotoPage("next");
	                }
	                else
	                {
		               int basePaddingFromLeft = Math.round((deviceWidth-playerWidth)/2);
		        				
		        				if (e1.getX() < basePaddingFromLeft + SWIPE_MIN_DISTANCE)
		        					m_view.gotoPage("prev");
		               }
	            }
	            return true;
	        }
	    }
	 
		public class JavaScriptInterface {
	        
	    	Context mContext;
	    	
	        /** Instantiate the interface and set the context */
	        JavaScriptInterface(Context c) {
	            mContext = c;
	        }
	    	
	        /** Called from page JavaScript; forwards the action to the activity's handler. */
	        @JavascriptInterface
	        public void action(String s_action) 
	        {
	            Message message = new Message(); // Create message
	            Bundle bundle = new Bundle(); // Create bundle
	            bundle.putString("action", s_action); // Put string variable inside bundle
	            message.setData(bundle); // Set message data from bundle
	            
	            viewHandler.sendMessage(message); // Send message
	        }
	    }
	    
	    /**
	     * Loads every clicked link inside the same WebView instead of handing it to another app.
	     */
	    public class myWebClient extends WebViewClient
	    {
	        public void onPageStarted(WebView view, String url, Bitmap favicon)
	        {
	            super.onPageStarted(view, url, favicon);
	        }
	        
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	            view.loadUrl(url);
	            return true;
	        }
	    }
}
