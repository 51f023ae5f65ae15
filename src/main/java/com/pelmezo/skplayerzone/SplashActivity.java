package com.pelmezo.skplayerzone;

import androidx.activity.ComponentActivity;
import app.service.DelayedTaskRunnable;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * SplashActivity - Displays the splash screen at app startup
 * 
 * Flow:
 * 1. Shows splash screen with logo and title animations
 * 2. After 2.5 seconds, posts the delayed task
 * 3. startMainActivity() launches MainActivity and finishes itself
 */
public class SplashActivity extends ComponentActivity {
    public static final int DEFAULT_FLAG;
    public ImageView splashLogo;
    public TextView splashTitle;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * Start MainActivity and finish SplashActivity
     */
    public final void startMainActivity() {
        // Exceptions are only logged. If launching fails, the splash stays open with nothing left
        // to move it on.
        try {
            Log.d("SplashActivity", "Starting MainActivity from SplashActivity");
            
            // Create intent to launch MainActivity
            Intent mainIntent = new Intent(this, MainActivity.class);
            
            // If there are any intent extras, pass them to MainActivity
            if (getIntent().getExtras() != null) {
                // Copies every extra from the launching intent, so MainActivity receives the same
                // data the splash was started with.
                mainIntent.putExtras(getIntent().getExtras());
                Log.d("SplashActivity", "Intent extras forwarded to MainActivity");
            }
            
            // Start MainActivity and finish SplashActivity
            startActivity(mainIntent);
            // Removes the splash from the back stack, so Back from MainActivity does not return
            // here.
            finish();
            
            Log.d("SplashActivity", "MainActivity started successfully");
            
        } catch (Exception e) {
            Log.e("SplashActivity", "Error starting MainActivity", e);
        }
    }

    /**
     * Initialize and start SplashActivity
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Kept outside the try, so a failure here is not caught by the fallback below.
        super.onCreate(savedInstanceState);
        
        try {
            Log.d("SplashActivity", "SplashActivity onCreate started");

            // Show splash screen immediately
            Log.d("SplashActivity", "Showing splash screen");
            
            // Set the splash screen layout immediately
            setContentView(R.layout.activity_splash);
            
            // Initialize views and start animations
            try {
                splashLogo = findViewById(R.id.splash_logo);
                splashTitle = findViewById(R.id.splash_title);
                
                // Check for null safety
                if (splashLogo == null || splashTitle == null) {
                    // A missing view only skips its animation. The delayed task is still posted.
                    Log.w("SplashActivity", "Some splash views not found - using basic splash");
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Error initializing splash views", e);
            }
            
            // Start animations
            try {
                if (splashLogo != null) {
                    // Logo fade-in animation
                    Animation logoFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                    // The logo fade ends at 1000 ms, before the 2500 ms delayed task runs.
                    logoFadeIn.setDuration(1000);
                    splashLogo.startAnimation(logoFadeIn);
                }
                
                if (splashTitle != null) {
                    // Title slide-in animation
                    Animation titleSlideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
                    titleSlideIn.setDuration(800);
                    // The title starts at 500 ms and ends at 1300 ms, also before the delayed task
                    // runs.
                    titleSlideIn.setStartOffset(500);
                    splashTitle.startAnimation(titleSlideIn);
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Error starting splash animations", e);
            }
            
            // The task is posted on the main looper and runs on the UI thread 2500 ms after
            // onCreate. Nothing here cancels it if the activity finishes first.
            Log.d("SplashActivity", "SplashActivity layout set successfully");

            // Run the delayed task after 2.5 seconds
            new Handler(Looper.getMainLooper()).postDelayed(
                    new DelayedTaskRunnable(15, this),
                    2500
            );

        } catch (Exception e) {
            // Any failure in layout, animation setup or posting goes straight to MainActivity and
            // skips the delay.
            Log.e("SplashActivity", "Error in SplashActivity onCreate", e);
            // If splash fails, still try to launch main activity
            startMainActivity();
        }
    }
}
