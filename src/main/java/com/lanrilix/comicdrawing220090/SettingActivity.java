package com.lanrilix.comicdrawing220090;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanrilix.comicdrawing.model.BackgroundMusicPreference;

/**
 * Settings screen with the background music picker. Leaving it returns RESULT_OK with the String
 * extra "background_music": the picked sound's URI, or "null" when none or Silent was picked.
 */
public class SettingActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}

	@Override
	public void finish() {
		Uri music = ((BackgroundMusicPreference) findPreference("background_music")).getBackgroundMusic();
		setResult(RESULT_OK, new Intent().putExtra("background_music", music == null ? "null" : music.toString()));
		super.finish();
	}
}
