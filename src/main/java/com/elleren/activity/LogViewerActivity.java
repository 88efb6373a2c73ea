/*
 * Activity that shows one log file in a graph fragment and drives its scrolling from the options
 * menu. The file name arrives as the "logFileName" intent extra and is passed on under the same
 * key as a fragment argument. Menu items call the fragment's toggle, rewind and forward methods,
 * and the play/stop title follows its scrolling state.
 */
package com.elleren.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.elleren.GraphSettings;
import com.elleren.R;
import com.elleren.fragment.GraphFragment;

public class LogViewerActivity extends ElleRenFragmentActivityBase {

    private GraphFragment logFragment;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Asks for a 32-bit RGBA window surface once the window exists.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_viewer_fragment_layout);

        // Only a fresh start adds the fragment; after recreation the fragment manager has restored
        // it, so it is found by the "log_fragment" tag instead of being added twice.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = intent.getExtras();
            // Without extras no fragment is created and logFragment stays null, which sends every
            // menu item to the superclass.
            if (args != null) {
                String logFileName = args.getString("logFileName");
                logFragment = new GraphFragment();

                Bundle fragArgs = new Bundle();
                fragArgs.putString("logFileName", logFileName);
                logFragment.setArguments(fragArgs);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.pane1, logFragment, "log_fragment");
                ft.commit();
            }
        } else {
            logFragment = (GraphFragment) getSupportFragmentManager().findFragmentByTag("log_fragment");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // All four items, settings included, are handled only while a fragment exists.
        if (logFragment != null) {
            if (id == R.id.playStop) {
                logFragment.toggleScroll();
                return true;
            } else if (id == R.id.rewind) {
                logFragment.scrollBackward();
                return true;
            } else if (id == R.id.fastForward) {
                logFragment.scrollForward();
                return true;
            } else if (id == R.id.settings) {
                startActivity(new Intent(this, GraphSettings.class));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Toggle the play stop button name
        MenuItem playStopItem = menu.findItem(R.id.playStop);
        // The title shows stop while the fragment scrolls and play otherwise, including when there
        // is no fragment.
        if (logFragment != null && logFragment.isScrolling()) {
            playStopItem.setTitle(R.string.stop);
        } else {
            playStopItem.setTitle(R.string.play);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
