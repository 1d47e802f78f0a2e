/*
 * Settings screen for Honeycomb and later that hosts a SettingsFragment under a fixed tag and
 * forwards confirmation-dialog results to it. Preferences are prepared and the dark theme applied
 * before super.onCreate, and each resume reports a screen view.
 */
package com.calvovia.fireader;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.fragments.SettingsFragment;
import com.calvovia.fireader.interfaces.OnConfirmDialogListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity extends BaseEngineActivity implements OnConfirmDialogListener {

    /**
     * Tag used both to find the hosted fragment for dialog results and to avoid adding it twice.
     */
    private static final String CONTENT_FRAGMENT = "contentFragment";

    @Override
    public void onConfirmDialog(int id) {
        // Results are passed on only if a fragment with the tag exists and implements the
        // listener; otherwise they are dropped.
        Fragment fragment = getFragmentManager().findFragmentByTag(CONTENT_FRAGMENT);
        if (fragment != null && fragment instanceof OnConfirmDialogListener)
            ((OnConfirmDialogListener)fragment).onConfirmDialog(id);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		preparePrefs();
		
		if (RuntimeVars.USE_DARK_THEME) {
		  setTheme(R.style.Theme_Fishki_Dark);
		}

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager restores the fragment, so a new one is added only
        // when none exists under the tag.
        if(fm.findFragmentByTag(CONTENT_FRAGMENT) == null){
	        FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, new SettingsFragment(), CONTENT_FRAGMENT);
            ft.commitAllowingStateLoss();
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId()){
			// The Up button in the action bar closes the screen.
			case android.R.id.home:{
				finish();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		trackScreen("Settings");
	}
}
