package com.fennorex.dabkalibanaisewithout;

import android.widget.Toast;

      final class Audio95204$19 implements Runnable {
		final Audio95204 audio;

		Audio95204$19(Audio95204 audio) {
			this.audio = audio;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void run() {
			audio.removeDialog(3);

			Toast.makeText(audio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
