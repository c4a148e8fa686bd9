package com.fennorex.dabkalibanaisewithout;

      final class Audio95204$18 implements Runnable {
		final Audio95204 audio;
		final AudioItem item;

		Audio95204$18(Audio95204 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Same result as a null trackInfo on load: only title and description come from the item,
		 * and every other field is cleared.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void run() {
			audio.removeDialog(3);

			Audio95204.access$5000(audio);
			Audio95204.access$5200(audio);

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";

			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			Audio95204.access$4800(audio);

			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
