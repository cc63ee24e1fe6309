/*
 * Startup screen: shows the splash layout and checks network connectivity. With a connection, a
 * background thread waits 2.5 seconds, then starts MainActivity and finishes this activity.
 * Without one, a connection-failed dialog is shown and the thread is never started, so the app
 * stays on this screen.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

public class SplashScreen extends Activity {

	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

	Thread mSplashThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.splash);
	
		startrun();
	}
	
	public void startrun(){
		
		final SplashScreen sPlashScreen = this;
		mSplashThread = new Thread(){
			@Override
			public void run(){
				try {
					// wait() needs the thread's own monitor; an interrupt only ends the delay
					// early, and MainActivity is launched anyway.
					synchronized(this){
						// Wait given period of time
						wait(2500);
					}
				}
				catch(InterruptedException ex){
				}
				
				// Run next activity
			    Intent intent = new  Intent();
				intent.setClass(sPlashScreen, MainActivity.class);
				startActivity(intent);
				finish();
				
			}
		};
		
		if(checkInternetConnection() == false){
			Dialog.connectionFailed(this);
 		}
 		else{
 			mSplashThread.start();
 		}
	}
	
	/**
	 * Reports a connection only when an active network exists and it is both available and
	 * connected; no active network counts as offline.
	 */
	public boolean checkInternetConnection() { 
        // Checks for Internet Connection
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) { 
                 return true; 
        } else { 
              return false; 
        }
    }
}
