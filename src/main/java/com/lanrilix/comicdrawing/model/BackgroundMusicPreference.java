/*
 * Ringtone-picker preference that keeps the chosen sound URI in a field rather than persisting it;
 * picks flow through onSaveRingtone into setBackgroundMusic, which also sets the summary.
 */
package com.lanrilix.comicdrawing.model;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class BackgroundMusicPreference extends RingtonePreference
{
	private Uri _backgroundMusic;

	public BackgroundMusicPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri)
	{
		setBackgroundMusic(ringtoneUri);
	}

	@Override
	protected Uri onRestoreRingtone()
	{
		// Default-sound URIs resolve to the device's actual default alarm sound, so the picker
		// highlights a real sound.
		return RingtoneManager.isDefault(_backgroundMusic) ? RingtoneManager
				.getActualDefaultRingtoneUri(getContext(),
						RingtoneManager.TYPE_ALARM) : _backgroundMusic;
	}

	public void setBackgroundMusic(Uri backgroundMusic)
	{
		_backgroundMusic = backgroundMusic;

		if (backgroundMusic != null)
		{
			Ringtone r = RingtoneManager.getRingtone(getContext(),
					backgroundMusic);

			// With no Ringtone found, the summary keeps its previous text.
			if (r != null) setSummary(r.getTitle(getContext()));
		}
		else
			setSummary("Silent");
	}

	public Uri getBackgroundMusic()
	{
		return _backgroundMusic;
	}
}
