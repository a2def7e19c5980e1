/*
 * Routes the app's first screen. After the first launch it forwards straight to ConnectActivity;
 * otherwise it pages through two welcome layouts and forwards after the last one. The first-launch
 * flag is cleared only when the user gets past the last slide, so leaving earlier shows the slides
 * again next time.
 */
package com.mirelin.NewDashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.app.very_vpn.R;
import com.mirelin.utilities.PrefManager;
import com.mirelin.utilities.WelcomeSlideAdapter;

/**
 * The launcher: the welcome slides on the first launch, then the dashboard.
 */
public class WelcomeActivity extends AppCompatActivity {
    private final int[] layouts = {R.layout.welcome_slide1, R.layout.welcome_slide2};
    private PrefManager prefManager;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // Returns before setContentView, so a returning user never sees the welcome layout.
        if (!prefManager.isFirstTimeLaunch()) {
            launchHomeScreen();
            return;
        }
        setContentView(R.layout.activity_welcome);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new WelcomeSlideAdapter(this, layouts));
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = viewPager.getCurrentItem() + 1;
                // With two layouts, Next on slide 0 moves to slide 1. On slide 1, next is 2, which
                // ends the slides.
                if (next < layouts.length) {
                    viewPager.setCurrentItem(next);
                } else {
                    prefManager.setFirstTimeLaunch(false);
                    launchHomeScreen();
                }
            }
        });
    }

    private void launchHomeScreen() {
        startActivity(new Intent(this, ConnectActivity.class));
        // finish removes this activity, so Back from the dashboard does not return to the slides.
        finish();
    }
}
