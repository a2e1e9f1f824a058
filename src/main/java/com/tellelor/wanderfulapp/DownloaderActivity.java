package com.tellelor.wanderfulapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloaderActivity extends Activity {
	/**
	 * Set in initDownloadProcess from the package name; it is the first part of every S3 key.
	 */
	String appName = null;
    
	/**
	 * Values assigned to appStatus as the flow moves from downloading to started.
	 */
	static final int APP_STARTED = 10;
	static final int APP_DOWNLOADING = 11;
	static final int APP_DOWNLOADED = 12;
	
	/**
	 * Results of appHasRequiredDataFiles that initDownloadProcess branches on.
	 */
	static final int APP_HAS_FILES = 20;
	static final int APP_NEED_FILES = 21;
	static final int APP_SHOULD_QUIT = 22;
	
	int total = 0;
	boolean isRunning = false;
	
	TextView txt;
	ProgressBar bar;
	
 	int appStatus = 0;
	/**
	 * Relative paths such as 'DATA/a.png' still to fetch; it shrinks as files arrive, and its
	 * first entry is the next file to download.
	 */
	ArrayList<String> toDownloadList;
	ArrayList<String> fullDataList;
	ArrayList<String> assetsDataList;
	/**
	 * Rebuilt on each check from the files found under cachePath/DATA, stored as paths relative to
	 * cachePath.
	 */
	ArrayList<String> downloadedList;
	/**
	 * The app files folder with a trailing separator; every download target is cachePath plus a
	 * relative path.
	 */
	String cachePath;
	
	long actualTotalBytes = 0;
	/**
	 * Listed sizes of the files to fetch minus the sizes of those already on disk; it is the
	 * divisor for the progress bar and text.
	 */
	long toDownloadBytes = 0;
	long downloadedBytes = 0;
	/**
	 * Running sum of the progress deltas posted by the download threads.
	 */
	long progressTickBytes = 0;
	ViewFlipper flipper;
	long assetsTotalBytes = 0;
	/**
	 * Landscape sizes from setDisplayFrameSize, used for the download layout and passed on to
	 * LBActivity.
	 */
	int playerWidth = 0;
	int playerHeight = 0;
	int deviceWidth = 0;
	
    private Thread downloaderThread;
    /**
     * Created in startDownloader on the main thread, so messages posted from download threads are
     * handled where views may be changed.
     */
    Handler downloadHandler;
    
  @Override
   protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		setContentView(R.layout.splash);
 		checkForEulaAgreement();    
   }
	
	public void checkForEulaAgreement() {
		// fetch the per-brand EULA setting, then check the user's agreement
		new DownloadUrlsFileTask().execute();
	}
	
	
	/**
	 * Runs after the EULA step: works out appName, then launches the app if nothing is missing,
	 * stops if the file check already showed an error, or shows the download prompt when a network
	 * is up.
	 */
	public void initDownloadProcess() {

		setDisplayFrameSize();
			
		String appPackage = this.getPackageName();
		// Keeps only the last package segment, so 'a.b.Name' gives 'Name'.
		appPackage = appPackage.substring(appPackage.lastIndexOf('.') + 1);
		if(appPackage.contains("wanderful")) {
			appName = "wanderfulapp";
		} else {
			// drop the last 2 characters of the package suffix (SamplerUS gives Sampler)
			appName = appPackage.substring(0, appPackage.length()-2);
		}
		
		// check if we have all the files we need.
		int nextAction = appHasRequiredDataFiles();
		if(nextAction == APP_HAS_FILES) {
			appStatus =  APP_STARTED;
			startApplication();
			return;
		} else if(nextAction == APP_SHOULD_QUIT) {
			// appHasRequiredDataFiles has already shown the exit dialog, so nothing more is done
			// here.
			return;			
		}
	
		// UI for downloading files
    	setContentView(R.layout.downloader);
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
    // Only a connected or connecting network gets the download prompt; otherwise the user is told
    // to go online and Exit ends the activity.
    if (netInfo != null && netInfo.isConnectedOrConnecting()) 
   	{
        txt = (TextView)findViewById(R.id.txt);
    	txt.setText("");
    	txt.setTextColor(Color.GRAY);
    	bar = (ProgressBar)findViewById(R.id.progressbar);
    	bar.setProgress(0);
    	// A maximum of 200 gives half-percent steps; the handler scales byte counts into this
    	// range.
    	bar.setMax(200);
    	txt.setVisibility(View.GONE);
  		bar.setVisibility(View.GONE);
                	
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // click the download button
                	startDownloader();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // click the exit button
                	dialog.dismiss();
                	finish();
                    break;
                }
            } 
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick Download Now or Exit.
        builder.setCancelable(false);
        builder.setMessage("Before starting the Storybook, we need to download a few files.  This will only happen once.")
        	   .setPositiveButton("Download Now", dialogClickListener)
        	   .setNegativeButton("Exit", dialogClickListener).show();

     
       		
   	} else {
   		quitApplicationUserNotOnline();
   	}

     		
	}
	
	/**
	 * Passes the computed sizes to LBActivity and finishes this activity so Back does not return
	 * to the splash screen.
	 */
	private void startApplication() {
	    Intent i = new Intent(this, LBActivity.class);
	    i.putExtra("playerWidth", playerWidth);
	    i.putExtra("playerHeight", playerHeight);
	    i.putExtra("deviceWidth", deviceWidth);
	    startActivity(i);
		this.finish();
	}

    public void startDownloader() {
     	
		txt = (TextView)findViewById(R.id.txt);
    	txt.setText("");
    	bar = (ProgressBar)findViewById(R.id.progressbar);
    	bar.setProgress(0);
  		txt.setVisibility(View.VISIBLE);
  		bar.setVisibility(View.VISIBLE);
  
    	// image flipper
  		int flipImgHeight = 0, flipImgWidth = 0;
  		AssetManager mngr = getAssets();
  		String[] files = null;
		try {

			// The first image in assets/downloader sets the flipper's aspect ratio; if listing or
			// decoding fails, both sizes stay 0.
			files = mngr.list("downloader");
			InputStream is = mngr.open("downloader/"+files[0]);
			Bitmap bit = BitmapFactory.decodeStream(is);
 			flipImgWidth = bit.getWidth();
 			flipImgHeight = bit.getHeight();
 			is.close();
		} catch (Exception e) {
		
		}
 		// we use 80% of the player height for the flipper
		int flipperHeight = playerHeight * 80 / 100;
		// Example: playerHeight 600 gives flipperHeight 480; a 400x300 first image gives width
		// 480*400/300 = 640; on a 1024 px wide device margin is (1024-640)/2 = 192 and
		// flipperMargin 600*15/100 = 90.
		int flipperWidth = flipperHeight * flipImgWidth / flipImgHeight; 
		int margin = (deviceWidth - flipperWidth) / 2; 
		int flipperMargin = playerHeight * 15 / 100;
		
		// add the title image
		ImageView wanderful = (ImageView)findViewById(R.id.wanderful);
		// The title is 6.3 times as wide as it is tall and 80% of the top margin high:
		// flipperMargin 90 gives 453 x 72.
		int wWidth = (int)Math.floor(0.8 * flipperMargin*6.3);
		int wHeight = (int)Math.floor(0.8 * flipperMargin);
		Bitmap bmWandefulTmp  =  BitmapFactory.decodeResource(getResources(), R.drawable.books_title_book);
		Bitmap bmWanderful = Bitmap.createScaledBitmap(bmWandefulTmp, wWidth, wHeight, true);
		wanderful.setImageBitmap(bmWanderful);
		// add book  pages painting images to the flipper
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flipper.getLayoutParams();
    	layoutParams.width = flipperWidth;
    	layoutParams.height = flipperHeight;
    	layoutParams.setMargins(0, flipperMargin, 0, 0);
    	flipper.setLayoutParams(layoutParams);
    	
  		try {
 			if(files != null) {
 				// Every image in the folder becomes one page scaled to the flipper size, so all
 				// pages take the first image's aspect ratio.
 				for(int i=0; i<files.length; i++){
 					InputStream s = mngr.open("downloader/"+files[i]);  
		  			Bitmap bmFlipFrame = BitmapFactory.decodeStream(s);
		  			s.close();
		  			
		  			Bitmap resizedBM = Bitmap.createScaledBitmap(bmFlipFrame, flipperWidth, flipperHeight, true);
		  		    ImageView iw = new ImageView(getApplicationContext());
		  		    iw.setPadding(0,0,0,0);
		  		    iw.setImageBitmap(resizedBM);  
		  		    flipper.addView(iw);
 				}
		  	}
 		} catch (Exception e) {
 		}
 		    
	  	flipper.startFlipping();
	  	
	  
	    // add the download progress bar
	    FrameLayout.LayoutParams prbParams =  (FrameLayout.LayoutParams) bar.getLayoutParams();
	    prbParams.width = flipperWidth;
	    prbParams.height = 30;
	    // The bar sits 40 px above the bottom of the player area.
	    prbParams.setMargins(0, playerHeight - 40, 0, 0);
	    bar.setLayoutParams(prbParams);
	    
	    // add the percentage text
	    LinearLayout.LayoutParams txtParams =  (LinearLayout.LayoutParams) txt.getLayoutParams();
	    // The percentage text starts 20 px past the flipper's right edge, level with the bar.
	    txtParams.setMargins(margin + flipperWidth + 20, playerHeight - 42, 0, 0);
	    txt.setLayoutParams(txtParams);
	    	    
        // Handles the three actions DownloadHelper sends: 'downloaded' moves the queue on,
        // 'progress' updates the bar and text, and 'download_error' shows the fatal dialog.
        downloadHandler = new Handler() {
        	
        	@Override
    	    public void handleMessage(Message msg) {
    	        Bundle data = msg.getData();
    	        String action = data.getString("action");
    	        if(action.equals("downloaded")) {
    	        	String mFile = data.getString("filename");
    	        	downloadedBytes += data.getInt("size");
    	        	// Removing by name keeps the next file at the head of the list; a name that is
    	        	// not listed changes nothing.
    	        	if(toDownloadList.contains(mFile)) {
    	        		toDownloadList.remove(mFile);
    	        	}
    	        	
    	        	if(toDownloadList.size() > 0) {
    	        		appStatus  = APP_DOWNLOADING;
    	        		// The next file starts only after the previous one has finished, so this
    	        		// chain runs one download thread at a time.
    	        		downloadARequiredFile(toDownloadList.get(0));
    	        		
    	        	} else {
    	        		// all finished
    	        		appStatus = APP_STARTED;
    	        		bar.setProgress(200); // 100%
    	        		flipper.stopFlipping();
    	        		flipper.setVisibility(View.GONE);
    	        		txt.setVisibility(View.GONE);
    	        		bar.setVisibility(View.GONE);
    	        		 
    	        		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	        		    @Override
    	        		    public void onClick(DialogInterface dialog, int which) {
    	        		        switch (which){
    	        		        case DialogInterface.BUTTON_POSITIVE:
    	        		           // click the start button
    	        		           startApplication();
    	        		           break;

    	        		        case DialogInterface.BUTTON_NEGATIVE:
    	        		           // just exit
    	        		           dialog.dismiss();
    	        		           finish();
    	        		           break;
    	        		        }
    	        		   } 
    	        		};
    	        		
    	        		 AlertDialog.Builder builder = new AlertDialog.Builder(DownloaderActivity.this);
    	        		 builder.setCancelable(false);
    	        		 builder.setMessage("All done!  We won't need to do that again.")
    	        		   .setPositiveButton("Play Now", dialogClickListener)
    	        		   .setNegativeButton("Exit", dialogClickListener).show();

    	        	}
    	        	
    	        } else if(action.equals("progress")) {
     	        	progressTickBytes += data.getInt("size");
    	        	bar.setProgress((int)(progressTickBytes * 200 / toDownloadBytes));
    	        	txt.setText(String.valueOf(progressTickBytes * 100 / toDownloadBytes) + "%"); 
    	        } else if(action.equals("download_error")) {
    	        	// we have got a download task error, suggest the user reinstall the app
    	        	quitApplicationFileDownloadError();
 	        	} 
    	       
    	    }
    	};   
    	
       appStatus = APP_DOWNLOADING;
    	// start downloading
    	if(toDownloadList.size() > 0) {
    		String filename = toDownloadList.get(0);
    		downloadARequiredFile(filename);
    		
    	}
    }

	/**
	 * Starts a new thread for each file; downloaderThread is replaced each time.
	 */
	public void downloadARequiredFile(String filename) {
   		downloaderThread = new DownloadHelper(this, filename, appName);
		downloaderThread.start();
	}
	
	/**
	 * Parses FILESIZES.TXT lines such as 'DATA/a.png to_download=1234' or 'DATA/b.png asset=99'
	 * into lists with byte totals, then drops the download entries already present under
	 * cachePath/DATA. With no FILESIZES.TXT there is nothing to fetch. Any other failure, such as
	 * a size that is not a number, shows an exit dialog and returns APP_SHOULD_QUIT. It also sets
	 * cachePath, which the download threads need.
	 */
	public int appHasRequiredDataFiles() {

		try {
			Resources res = getResources();
			InputStream instream = null;
			try{
			    instream = res.getAssets().open("FILESIZES.TXT");
			} catch (FileNotFoundException e) {
				return APP_HAS_FILES;
			}

			DataInputStream inStream = new DataInputStream(instream);
			BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
			String str;
			toDownloadBytes = 0;
			assetsTotalBytes = 0;
			toDownloadList = new ArrayList<String>();
            assetsDataList = new ArrayList<String>();
            cachePath = this.getFilesDir().getAbsolutePath()+File.separator;
			
		    while ((str = br.readLine()) != null)       {
		    	// ' asset=' is tested first, so a line holding both tokens counts as an asset.
		    	if(str.contains(" asset=")) {
	      		String[] terms = str.split(" asset=");
			      assetsDataList.add(terms[0]);
      			assetsTotalBytes += Long.parseLong(terms[1]);
		    	} else if(str.contains(" to_download")) {
      			String[] terms = str.split(" to_download=");
			      toDownloadList.add(terms[0]);  
      			toDownloadBytes += Long.parseLong(terms[1]);
	    	    }
		    }
		    inStream.close();
		    // now compare the DATA folder contents with the toDownload list
		    // and drop those items that already exist on local storage.
		    downloadedList = new ArrayList<String>();
		    // cachePath ends in a separator, so len-1 equals its length: with cachePath
		    // '/x/files/' (9 characters), '/x/files/DATA/a.png' is cut to 'DATA/a.png', matching
		    // the list entries.
		    int len = (cachePath+"/").length();
		    File file = new File(cachePath+"/"+"DATA");
		    createDownloadedList(file, len-1);
		    String mFile = null;
		    for(int i = 0; i < downloadedList.size(); i++){
		    	mFile = downloadedList.get(i);
		    	if(toDownloadList.contains(mFile)) {
		    			toDownloadList.remove(mFile);
		    			// Subtracts the size of the file on disk, so the remaining total reflects
		    			// what is already stored.
		    			toDownloadBytes -= new File(cachePath + mFile).length();
					}
		    }
		    if(toDownloadList.size() == 0) {
		    	return APP_HAS_FILES;
		    } 
		    return APP_NEED_FILES;
	    } catch (Exception e) {
	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    		@Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which){
	                case DialogInterface.BUTTON_POSITIVE:
	                    // click the exit button
	                	finish();
	                    break;
	                }
	            } 
	        };
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(false);
	        builder.setMessage("We encountered an error during the download. Please delete the application and download it again from the market where you purchased it from.  If the problem persists, please contact Pagewise Customer Service.")
	        	   .setPositiveButton("Exit", dialogClickListener).show();
		    // Tells initDownloadProcess to stop; the dialog's Exit button finishes the activity.
		    return APP_SHOULD_QUIT;
	    }
   }
	

	/**
	 * Depth-first walk that adds each regular file's absolute path with the first len characters
	 * removed; a missing path adds nothing, as it is neither a file nor a folder.
	 */
	private void createDownloadedList(File fd, int len){
		
	    if (fd.isFile()) {
	       downloadedList.add(fd.getAbsolutePath().substring(len));
	    }

	    if (fd.isDirectory()) {
	            String[] dlist = fd.list();
	            for (int i = 0; i < dlist.length; i++) {
		           createDownloadedList(new File(fd, dlist[i]), len);
	            }
	     }
	}
	
	/**
	 * Takes the shorter screen side as height and the longer as width whatever the rotation, then
	 * sets a 4:3 player area: a 1280x800 screen gives playerHeight 800, playerWidth 1066 and
	 * deviceWidth 1280. One device model gets 20 px less height.
	 */
	private void setDisplayFrameSize() {
	    DisplayMetrics dm = new DisplayMetrics(); // find screen width and height
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int h,w;
		 if(dm.widthPixels < dm.heightPixels) {
			 h = dm.widthPixels;
			 w =  dm.heightPixels;
		 } else {
			 h = dm.heightPixels;
			 w =  dm.widthPixels;	
		 }
		 
		 deviceWidth = w;
		 if(Build.MODEL.equals("Kindle Fire")) {
			 playerHeight = h - 20;
		 } else {
			 playerHeight = h;
		 }				 
		 playerWidth = 4 * playerHeight / 3;
	}
	
	/**
	 * Shown when a download thread posts 'download_error'; its only button finishes the activity.
	 */
	public void quitApplicationFileDownloadError() {
	
		String contactLink = "lmth.troppus/elpmaxe.esiwegap.www//:ptth";
		contactLink = new StringBuilder(contactLink).reverse().toString();
								
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setMessage("An unrecoverable error was encountered while downloading files for your Pagewise app. Please delete the App and download it again from the market where you purchased it (you should not be charged again). If the problem persists, please visit "+contactLink)
     	   .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
 	    			@Override
 		           public void onClick(DialogInterface dialog, int which) {
 	    				finish();
 		           } 
 		 });
    		    	
    	AlertDialog dialog = builder.create();
	   	dialog.show();
 
}
	
	/**
	 * Shown when no network is active; Exit finishes the activity.
	 */
	public void quitApplicationUserNotOnline() {

		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setCancelable(false);
		   builder.setMessage("Your Pagewise application needs to download a few data files before we start. Please enable your internet connection and try again.")
		   	   .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
    		    			@Override
    			           public void onClick(DialogInterface dialog, int which) {
    		    				
    		    				finish();
    			           } 
    			 });
          		    	
       	AlertDialog dialog = builder.create();
       	dialog.show();
	}
	
  @Override
	public void onDestroy() {
    super.onDestroy();
	}
  
  
  /**
   * Reads a remote text file off the main thread, looking for a line that holds the device brand
   * followed by '_Eula'; if that line's second space-separated field contains 'no', the EULA step
   * is skipped. If the file cannot be read, showEula stays 'yes' and the EULA check still runs.
   */
  private class DownloadUrlsFileTask extends AsyncTask<Void, Void, Void> {
 	 
	  String showEula = "yes";
	  
	  protected Void doInBackground(Void... params) {
		   BufferedReader bufferedReader = null;
		   try {
			   String link = "txt.slru_diordna/elpmaxe.esiwegap.litu//:ptth";
			   link = new StringBuilder(link).reverse().toString();
				    
			   URL textUrl = new URL(link);
			   URLConnection urlConnection = textUrl.openConnection();
		        
			   bufferedReader = new BufferedReader(
		                new InputStreamReader(urlConnection.getInputStream()));
		        
		        String line;
		        while ((line = bufferedReader.readLine()) != null) {
	        	   	if(line.contains(Build.BRAND+"_Eula")) {
	           	    	// A line such as 'Brand_Eula   no' splits on runs of spaces into two
	           	    	// fields.
	           	    	String[] terms = line.split(" +");
	           	    	if(terms[1].contains("no")) {
	           	    		showEula = "no";
	           	    	}
	        	   		 
		        	}
	            
		        }
		        bufferedReader.close();
		        
		    } catch (Exception e){
		    	try {
		    		if(bufferedReader != null) bufferedReader.close();
		    	} catch (Exception closeError) { }
		    }
		    return null;
	    }
	    /**
	     * Runs on the main thread, where dialogs and the download flow may be started.
	     */
	    protected void onPostExecute(Void result) {
	        if(showEula.equals("yes"))
	           new EulaHelper(DownloaderActivity.this).checkUserAgreement();
	        else
	           initDownloadProcess();
	    }  
    }
	
}
