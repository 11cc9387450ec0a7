/*
 * Plays tracks through two MediaPlayer instances so that one can fade out while the other fades
 * in, or so they can be chained for gapless playback. activePlayer picks the current instance, and
 * the other one is loaded with the next item through setInactiveSource and prepareInactive. After
 * start, scheduleCrossFade sets up two timers. One starts the active player's fade-in at once. The
 * other fires the crossfade offset before the speed-adjusted end, calls the static completion
 * listener and lowers the inactive player's volume step by step. Volume, balance, speed and fade
 * length come from Prefs and static FPService fields, and pause or stop cancel the timers and save
 * the position.
 */
package com.teldefen;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.teldefen.direct.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

class CrossFadePlayer {

	public Context context;
	MediaPlayer player1;
	MediaPlayer player2;

	private boolean gapless = false;
	String errorState ="";

	/**
	 * Static, so every instance shares it. Set by the constructor and setFadeDuration, and read by
	 * both fade tasks as their last step.
	 */
	private static int fadeSteps = 20;
	/**
	 * Milliseconds between fade steps. When it is 0, updateFadeTiming turns gapless on and neither
	 * fade timer is scheduled.
	 */
	private static int fadeStepMs = 1;

	/**
	 * Volume change per fade step: 0.95 times the replay gain, split over fadeSteps.
	 */
	private float volumeStep = 1f;

	/**
	 * Static, so a listener set through any instance is the one every instance calls.
	 */
	private static PlaybackCompletionListener completionListener;

	private int duration;

	private Timer fadeOutTimer;
	private Timer fadeInTimer;
	private Timer completionTimer;
	private Timer volumeTimer;

    private TimerTask fadeOutTask;
	private TimerTask fadeInTask;

	/**
	 * 1 or 2, selecting player1 or player2 as active; the other player is the inactive one.
	 */
	short activePlayer = 1;
	/**
	 * The fade-in counts from 0 and the fade-out from 1; each task resets its counter when it
	 * finishes.
	 */
	private int fadeInStep =0;
	private int fadeOutStep =1;
	/**
	 * Set by scheduleCrossFade when too little of the track remains for a normal crossfade; both
	 * timer tasks then skip their fades.
	 */
	private boolean nearEnd;

	private boolean prepareOnly = false;
	/**
	 * While true, both fade tasks leave the volumes unchanged.
	 */
	boolean seeking = false;
	boolean started = false;

	/**
	 * Set by FPService once the list has played out and the widgets were switched to the play icon.
	 */
	boolean resumeWidgets = false;

	CrossFadePlayer(Context context){
		this.context = context;

		seeking = false;

		//two fade steps per second of crossfade offset, 10 steps for short offsets
		fadeSteps =  Prefs.getInt("prefCrossFadeOffset") > 999 ? (2* Prefs.getInt("prefCrossFadeOffset")/1000) : 10;

		initPlayer1();
		initPlayer2();

		// Needs fadeSteps to be set first, because it divides by it.
		updateFadeTiming();
	}

	/**
	 * The null checks only cover the active slot, while the player returned is the other one.
	 */
	private MediaPlayer getInactivePlayer(){

		if(activePlayer == 1 && player1 == null) initPlayer1();
		if(activePlayer == 2 && player2 == null) initPlayer2();

		return activePlayer==2?player1:player2;
	}

	private void initPlayer1(){
		// An existing instance is kept, and only the three shared handlers are attached again.
		if(player1 == null) player1 = new MediaPlayer();

		player1.setOnPreparedListener(preparedHandler);
		player1.setOnErrorListener(errorHandler);
		player1.setOnCompletionListener(completionHandler);
	}

	private void initPlayer2(){
		if(player2 == null) player2 = new MediaPlayer();

		player2.setOnPreparedListener(preparedHandler);
		player2.setOnErrorListener(errorHandler);
		player2.setOnCompletionListener(completionHandler);
	}

	/**
	 * Native completion is forwarded only when the crossfade offset is 0. With a crossfade, the
	 * timer in scheduleCrossFade calls the listener instead. Forwarding also needs a non-empty
	 * active path and started set.
	 */
	private MediaPlayer.OnCompletionListener completionHandler = new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	        	TeldeFen.log("Executing Native OCL - songpos: " + FPService.songPosition + " mp position: "  + mp.getCurrentPosition() + " cmp position: " + getPosition());
	        	if( getCrossFadeOffset()==0 ){
		        	if( FPService.activeItemPath.length()>0  && completionListener != null && started)
		        		completionListener.onCompletion(CrossFadePlayer.this);
	        	}
	        }
    };

    private MediaPlayer.OnPreparedListener preparedHandler = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {

			TeldeFen.log("Running onprepare for " + (getActivePlayer() != mp?"in":"") + "active");

			//the inactive player is only prepared, not started
			if(getInactivePlayer() == mp) {
				TeldeFen.log("Prepare Only: abandoning playback for inactive " + (activePlayer==1?2:1));
				return;
			}

			//start at full volume when starting from the beginning without gapless playback
			if(!gapless && FPService.songPosition==0 && !getInactivePlayer().isPlaying() && !FPService.audioDucked) {
				applyVolume();
				Log.d("TeldeFen", "Volume Changed to full: OnPrepListener for " + activePlayer);
			}

			if(!FPService.audioDucked && gapless) applyVolume();

			//seek to the saved position
			TeldeFen.log("SeekTo onStart SongPos is: " + FPService.songPosition);
			// prepareOnly is true here, so the seek does not schedule the crossfade; start() below
			// schedules it.
			seekTo(FPService.songPosition, true);

			if (FPService.songPosition > 0) {
				seekTo(FPService.songPosition, true);
			}

			// prepareOnly is a one-shot flag set by prepareActive(true). It is cleared here so the
			// next prepare starts playback again.
			if(prepareOnly) {
				prepareOnly = false;
			} else {
				start();
			}
		}
	};

	/**
	 * The balance is scaled by 1/5, and a positive balance lowers the left channel. With balance 2
	 * and replay gain 1, left is 1-0.4=0.6 and right stays 1. The result is capped at 1.
	 */
	private float getLeftVolume(){
		float balance = Prefs.getInt("prefStereoBalance") /5f;
		return Math.min((balance <= 0 ? 1 : 1 - balance) * FPService.replayGain, 1);
	}

	/**
	 * Mirror of getLeftVolume: a negative balance lowers the right channel, and -5 silences it.
	 */
	private float getRightVolume(){
		float balance = Prefs.getInt("prefStereoBalance") /5f;
		return Math.min((balance >= 0 ? 1 : balance + 1) * FPService.replayGain, 1);
	}

	private MediaPlayer getActivePlayer(){

		if(activePlayer == 1 && player1 == null) initPlayer1();
		if(activePlayer == 2 && player2 == null) initPlayer2();

		return activePlayer==2?player2:player1;
	}

	int getPlayer1SessionId(){
		return player1.getAudioSessionId();
	}

	int getPlayer2SessionId(){
		return player2.getAudioSessionId();
	}

	int getCrossFadeOffset(){
		return Prefs.getInt("prefCrossFadeOffset");
	}

	int getPosition(){
		return getActivePlayer().getCurrentPosition();
	}

	public int getAdjustedDuration()
    {
        // A track over 9 min is stretched by 4/1200 of its length. For example, 600000 ms
        // becomes 602000 ms.
        int origDuration = getActivePlayer().getDuration();

        //if this track is over 9 min, stretch by 4/1200 of the length
        if(origDuration>540000)
            	origDuration += ((4 * origDuration) / 1200);

        // Divides by the speed percentage: at prefSpeed 125, 602000 ms becomes 481600 ms.
        int adjustedDuration = Math.round(origDuration /(Prefs.getInt("prefSpeed") *.01f));

        // A negative value, such as the -1 MediaPlayer gives when no duration is known, falls back
        // to 10000 ms.
        if (adjustedDuration < 0) {
        	TeldeFen.log("Negative duration - called in wrong state?");
        	adjustedDuration = 10000;
        }

        return adjustedDuration;
    }


	/**
	 * Fade steps for a crossfade of the given length, by the constructor's rule, then the step
	 * timing is recomputed.
	 */
	void setFadeDuration(int fadeDurationMs){
		fadeSteps = fadeDurationMs > 999 ? (2 * fadeDurationMs / 1000) : 10;
		updateFadeTiming();
	}

	/**
	 * With an offset of 6000 and 12 steps, steps are 500 ms apart and volumeStep is about 0.079 at
	 * gain 1. An offset smaller than the step count, including 0, gives 0 ms and turns gapless on.
	 */
	void updateFadeTiming(){
		fadeStepMs = Prefs.getInt("prefCrossFadeOffset")/fadeSteps;
		volumeStep = .95f*FPService.replayGain /fadeSteps;

		gapless = fadeStepMs == 0;
	}

	/**
	 * This is also true after start or prepareActive has marked playback as started but before
	 * the player reports that it is playing.
	 */
	public boolean isPlaying(){
		return this.getActivePlayer().isPlaying() || started;
	}

	/**
	 * Sets the play bitmap when paused, or the glowing pause bitmap otherwise, on the four widget
	 * views and pushes them. It then refreshes the notification unless the app is terminating. Any
	 * exception is only logged.
	 */
	void updateWidgets(boolean paused){

		try {

			FPService.widgetView41reg.setBitmap(R.id.play_button, "setImageBitmap", paused ? FPService.playBitmap : FPService.pauseGlowBitmap);
			FPService.widgetView51reg.setBitmap(R.id.play_button, "setImageBitmap", paused ? FPService.playBitmap : FPService.pauseGlowBitmap);
			FPService.widgetView51bck.setBitmap(R.id.play_button, "setImageBitmap", paused ? FPService.playBitmap : FPService.pauseGlowBitmap);
			FPService.widgetView31bck.setBitmap(R.id.play_button, "setImageBitmap", paused ? FPService.playBitmap : FPService.pauseGlowBitmap);

			FPService.appWidgetManager.updateAppWidget(FPService.widgetName41reg, FPService.widgetView41reg);
            FPService.appWidgetManager.updateAppWidget(FPService.widgetName51reg, FPService.widgetView51reg);
            FPService.appWidgetManager.updateAppWidget(FPService.widgetName51bck, FPService.widgetView51bck);
            FPService.appWidgetManager.updateAppWidget(FPService.widgetName31bck, FPService.widgetView31bck);

            if (TeldeFenActivity.terminateApp) return;

			TeldeFen.log("createNotification - CMP");
			FPService.startNotification();

		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}

	}

	public void pause(boolean keepPosition){

		// Returns early when neither player plays and started is false, so a repeated pause does
		// nothing.
		if(!started && !player2.isPlaying() && !player1.isPlaying()) return;

		started = false;

		if(TeldeFen.mainActivity != null)TeldeFen.mainActivity.updateScreenLock();

		// Cancelling both timers stops a pending completion call and any fade that has not yet
		// started.
		if(completionTimer != null) completionTimer.cancel();
		if(volumeTimer!= null) volumeTimer.cancel();

		if(player1.isPlaying()){
			player1.pause();
			TeldeFen.log("mp1 Paused");	
		}
	
		if(player2.isPlaying()){
			player2.pause();
			TeldeFen.log("mp2 Paused");
		}

		// Restores the balanced volume so that a half-finished fade does not carry into the next
		// start.
		applyVolume();

		long position = getPosition();

		if(TeldeFen.fpService != null && TeldeFen.fpService.trackPositions == null) TeldeFen.fpService.trackPositions = new LinkedHashMap<Integer, Long>();

		//add position to history playlist if one exists
		if(TeldeFen.fpService != null && getAdjustedDuration()-position > 1000)
		{
				TeldeFen.fpService.trackPositions.put(FPService.activeItemPath.hashCode(), position);
				TeldeFen.log("Save history for (1) " + FPService.activeItemPath);
		}

		if(TeldeFen.fpService != null) {

			// A negative position is not stored as the song position.
			if(keepPosition && position>=0) {
				FPService.songPosition = position;
				TeldeFen.fpService.saveState();
			}

			if(TeldeFen.fpService.mediaSession!=null)
				TeldeFen.fpService.mediaSession.setPlaybackState(TeldeFen.fpService.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, FPService.songPosition, 1).build());

			TeldeFen.log("set playback state on pause");

		}

        TeldeFen.log("NotifyWidget: CMP2");

        updateWidgets(true);

	}

	boolean prepared = false;

	/**
	 * Stores prepareOnly for preparedHandler to read, then prepares the active player. Returns
	 * false when prepare throws, but afterPrepare on the service still runs either way.
	 */
	boolean prepareActive(boolean prepareOnly, String source){

		this.prepareOnly = prepareOnly;
		prepared = true;
		boolean result = true;

		if(!prepareOnly) {
			// Marked as started before preparing, so isPlaying already reports true while the
			// player prepares.
			started=true;
			if (TeldeFen.mainActivity != null) TeldeFen.mainActivity.updateScreenLock();
		}
		TeldeFen.log("CMP.prepare() - async: " + activePlayer + ", "+ source + " songPos: " + FPService.songPosition);

		try {
			getActivePlayer().prepare();
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
			result = false;
		}

		TeldeFen.fpService.afterPrepare();

		return result;
	}

	/**
	 * Record which slot (1 or 2) and which item the inactive player was last prepared with.
	 */
	static int inactivePlayerId;
	static String inactiveSource;

	/**
	 * Expects setInactiveSource to have set a source first. If prepare throws, the two statics
	 * keep their previous values.
	 */
	void prepareInactive(String nextItem) throws IOException{

		getInactivePlayer().prepare();
		inactivePlayerId = activePlayer==1?2:1;
		inactiveSource = nextItem;

		TeldeFen.log("Preparing inactive: " + inactivePlayerId + " " + inactiveSource);

	}

	public void release(){
		if(null != player1) player1.release();
		if(null != player2) player2.release();
	}

	public void reset(){
		TeldeFen.log("Resetting, active player is " + activePlayer);
		// Only the active player is reset; the inactive one keeps its source.
		getActivePlayer().reset();
	}

	/**
	 * Returns at once when the crossfade offset is 0, leaving completion to the native handler and
	 * the gapless chain.
	 */
	void scheduleCrossFade(){

			if(getCrossFadeOffset()==0) return;

			nearEnd = false;

			//duration adjusted for the playback speed
			duration = getAdjustedDuration();

			Log.d("TeldeFen", "scheduleOnComplete");

			// Runs on the Timer's own thread. Looper.prepare gives that thread a looper for code
			// run from the listener.
			TimerTask completionTask = new TimerTask() {
				@Override
				public void run() {
					Looper.prepare();

					dispatchCompletion(CrossFadePlayer.this);
					// When nearEnd is set, the listener has already been called and no fade-out
					// follows.
					if(nearEnd) return;

					fadeOutTask = new TimerTask() {

						@Override
						public void run() {

							// Steps 1 to fadeSteps lower the inactive player's volume; after that
							// the timer cancels itself and resets the counter.
							if(fadeOutStep>fadeSteps){
								fadeOutStep =1;
								fadeOutTimer.cancel();
								return;
							}

							try{
								if(!seeking){
									// Crossfade styles 1 and 3 skip the fade-out.
									if(!gapless && !FPService.audioDucked && Prefs.getInt("prefCrossFadeStyle")!=1 && Prefs.getInt("prefCrossFadeStyle")!=3) {
										// At gain 1 with 10 steps (volumeStep 0.095), step 1 gives
										// (1-0.095)^2, about 0.819, and step 10 gives 0.05^2 =
										// 0.0025.
										float volume = (float) Math.pow(FPService.replayGain-(fadeOutStep*volumeStep),2)/FPService.replayGain;
										getInactivePlayer().setVolume(volume, volume);
									}
								}
							}catch (Exception e) { TeldeFen.log(e.getMessage()); }

							fadeOutStep++;
						}
					};

					fadeOutStep=1;
					if(fadeOutTimer !=null) fadeOutTimer.cancel();
					fadeOutTimer= new Timer();
					if(fadeStepMs > 0) fadeOutTimer.schedule(fadeOutTask, 0, fadeStepMs);

				}
			};

			// Scheduled with no delay, so the fade-in begins as soon as playback is scheduled.
			TimerTask volumeTask = new TimerTask() {
				@Override
				public void run() {
					Looper.prepare();

					if(nearEnd) return;

					fadeInTask = new TimerTask() {

						@Override
						public void run() {

							// After the last step, the active player goes to full balanced volume
							// and the inactive one is muted.
							if(fadeInStep>fadeSteps){
								fadeInStep =0;
								fadeInTimer.cancel();

								try{
									//clear out the volume difference of the fadein/fadeout functions
									if(!FPService.audioDucked) applyVolume();
									if(!gapless && !FPService.audioDucked) getInactivePlayer().setVolume(0f, 0f);
								}catch(IllegalStateException e){ TeldeFen.log(e.getMessage()); }

								return;
							}

							try{
								if(!seeking) {

									if (!FPService.audioDucked) {

										// Fades in only while the inactive player is still playing
										// and the style is neither 2 nor 3; otherwise the volume
										// goes to full at once.
										if (!gapless && getInactivePlayer().isPlaying() && Prefs.getInt("prefCrossFadeStyle")!=3 && Prefs.getInt("prefCrossFadeStyle")!=2){
											// At gain 1 with 10 steps of 0.095, step 0 gives
											// 0.05^2 = 0.0025 and step 10 gives 1.0^2 = 1.
											float volume = (float) Math.pow((fadeInStep * volumeStep) + .05f, 2);
											getActivePlayer().setVolume(volume, volume);
										}
										else {
											applyVolume();
											Log.d("TeldeFen", "Active Player to max volume");
										}
									}
								}
							}catch (Exception e) { TeldeFen.log(e.getMessage()); }

							fadeInStep++;
						}
					};

					fadeInStep=0;
					// purge drops the cancelled tasks from the old timer before it is replaced.
					if(fadeInTimer !=null){ fadeInTimer.cancel(); fadeInTimer.purge();}
					fadeInTimer= new Timer();

					try{
						if(fadeStepMs > 0 && !nearEnd) {
							fadeInTimer.schedule(fadeInTask, 0, fadeStepMs);
						}
					}
					catch(IllegalStateException e){ TeldeFen.log(e.getMessage()); }
				}
			};

		//calculate the offset to beginning of crossfade
			long remaining = duration - FPService.songPosition;
			// With a duration of 200000, position 0 and an offset of 6000, the completion task
			// fires after 194000 ms.
			long offset = remaining - getCrossFadeOffset();

			//if song is too short for crossfade time
			if (remaining < 10000) {
				offset = remaining;
				nearEnd = true;
			}
			else if((remaining < 100000) && offset < 0 || (remaining < (getCrossFadeOffset()*2))) {
				offset = remaining;
				offset -= 7000;
				nearEnd = true;
			}

			// No fade will run, so the active player goes straight to its full volume.
			if(nearEnd && !FPService.audioDucked) applyVolume();

			if(completionTimer != null)
				completionTimer.cancel();

			if (volumeTimer != null)
				volumeTimer.cancel();

			completionTimer = new Timer();
			volumeTimer = new Timer();

			// Timer.schedule throws on a negative delay. This clamp covers the case where
			// songPosition is past the adjusted duration.
			if(offset<0) offset = 0;

			completionTimer.schedule(completionTask, offset);
			volumeTimer.schedule(volumeTask, 0);

	}
	
	/**
	 * Clears seeking, records the position in FPService and seeks to the next sync frame. The
	 * timers are rebuilt only when the player is playing and prepareOnly is false, because
	 * scheduleCrossFade measures from songPosition.
	 */
	public void seekTo(long position, boolean prepareOnly){
		seeking = false;
		FPService.songPosition = position;
		getActivePlayer().seekTo(position, MediaPlayer.SEEK_NEXT_SYNC);

		if(getActivePlayer().isPlaying() && !prepareOnly) scheduleCrossFade();
	}
	
	void setSource(String nextItem) throws IOException {
		getActivePlayer().setDataSource(nextItem);
	}

	void setInactiveSource(String nextItem) throws IOException {
		TeldeFen.log("Setting source for inactive");
		// The reset puts the inactive player back in the Idle state, which setDataSource requires.
		getInactivePlayer().reset();
		getInactivePlayer().setDataSource(nextItem);
	}


	/**
	 * Applies the same level to both players and both channels, ignoring the balance.
	 */
	public void setVolume(float volume){
		if(null != player1) player1.setVolume(volume, volume);
		if(null != player2) player2.setVolume(volume, volume);
	}

	void applyVolume(){
		if(getActivePlayer() != null) getActivePlayer().setVolume(getLeftVolume(), getRightVolume());
	}

	/**
	 * At percent 50 with left 0.6 and right 1, the channels get 0.3 and 0.5.
	 */
	void applyBalancedVolume(float percent){
		if(getActivePlayer() != null) getActivePlayer().setVolume((getLeftVolume()*percent)/100, (percent * getRightVolume())/100);
	}

	void setCompletionListener(PlaybackCompletionListener listener){
		completionListener = listener;
	}

	public void start(){

		started = true;
		if(TeldeFen.mainActivity != null)TeldeFen.mainActivity.updateScreenLock();

		// Reads the preferences again, so a changed crossfade offset applies from this start.
		updateFadeTiming();

		try{
			float playbackspeed = Prefs.getInt("prefSpeed") *.01f;
			getActivePlayer().setPlaybackParams(getActivePlayer().getPlaybackParams().setSpeed(playbackspeed));
		}
		catch(Exception e){
			TeldeFen.log("IllegalStateException， if the internal player engine has not been initialized or has been released.");
		}

		// In gapless mode, an inactive player that is still playing is stopped, since there is no
		// fade-out.
		if(gapless && getInactivePlayer()!= null  && getInactivePlayer().isPlaying()) getInactivePlayer().stop();

		//ducked or gapless playback starts at the set volume, otherwise fade in from low volume
		if(FPService.audioDucked || gapless)	applyVolume();
		else getActivePlayer().setVolume(.05f, .05f);

		getActivePlayer().start();
		TeldeFen.log("CMP: started playing active " + activePlayer);
		
		if(FPService.audioManager != null && TeldeFen.fpService != null) FPService.audioManager.requestAudioFocus(TeldeFen.fpService, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		seeking = false;

		if(TeldeFen.fpService != null && TeldeFen.fpService.mediaSession!=null) {
			TeldeFen.fpService.mediaSession.setPlaybackState(TeldeFen.fpService.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, FPService.songPosition, 1).build());
			TeldeFen.fpService.mediaSession.setActive(true);
		}

		// Runs after the playback state is set, and uses the songPosition that preparedHandler
		// seeked to.
		scheduleCrossFade();

		//drop the saved position of the track now playing
		if(TeldeFen.fpService != null && TeldeFen.fpService.trackPositions != null) TeldeFen.fpService.trackPositions.remove(FPService.activeItemPath.hashCode());

        TeldeFen.log("NotifyWidget: CMP1");

        updateWidgets(false);

		//retry once if playback did not start
		if(!this.getActivePlayer().isPlaying() && !Prefs.getBoolean("prefGaplessEnable")){
			TeldeFen.log("Trying to Restart Player");
			seekTo(0, true);
			this.getActivePlayer().start();
		}

		//still not playing and no valid duration: mark as unplayable
		if(!this.getActivePlayer().isPlaying() && (getActivePlayer().getDuration() < 0))
			errorState = "cantplay";

		//gapless execution
		if(getCrossFadeOffset()==0 && FPService.playSequence!=3 && Prefs.getBoolean("prefGaplessEnable")){
			TeldeFen.log("Preparing gapless");
			try {
				getInactivePlayer().reset();
				if(FPService.prepareNextSong())
					getActivePlayer().setNextMediaPlayer(getInactivePlayer());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Releases audio focus, saves history and position, cancels the timers, stops whichever
	 * players are playing, then shows the paused widgets.
	 */
	public void stop(boolean keepPosition){
		
		if(FPService.audioManager != null && TeldeFen.fpService != null) FPService.audioManager.abandonAudioFocus(TeldeFen.fpService);

		if(TeldeFen.fpService != null && TeldeFen.fpService.trackPositions == null) TeldeFen.fpService.trackPositions = new LinkedHashMap<Integer, Long>();

		//add position to history playlist if one exists
		if(TeldeFen.fpService != null && getAdjustedDuration() - getPosition() > 1000)
		{
			// Only a started track gets its position stored, although the log line below runs
			// either way.
			if(keepPosition && started)
				TeldeFen.fpService.trackPositions.put(FPService.activeItemPath.hashCode(), (long) getPosition());
			TeldeFen.log("Save history for (2) " + FPService.activeItemPath);
		}

		started = false;
		if(TeldeFen.mainActivity != null)TeldeFen.mainActivity.updateScreenLock();

		if(TeldeFen.fpService != null && keepPosition && getPosition()>=0) {
			FPService.songPosition = getPosition();
			TeldeFen.fpService.saveState();
		}

		if(TeldeFen.fpService != null && TeldeFen.fpService.mediaSession!=null)
			TeldeFen.fpService.mediaSession.setPlaybackState(TeldeFen.fpService.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, FPService.songPosition, 1).build());

		if(completionTimer != null) completionTimer.cancel();
		if(volumeTimer!= null) volumeTimer.cancel();

		if(player1.isPlaying()){
			player1.stop();
			TeldeFen.log("mp1 stopped");
		}
		
		if(player2.isPlaying()){
			player2.stop();
			TeldeFen.log("mp2 stopped");
		}

		// Resets the volume so that a stopped fade does not carry into the next start.
		applyVolume();

        TeldeFen.log("NotifyWidget: CMP3");

        updateWidgets(true);
	}

	/**
	 * Returning false tells MediaPlayer the error is unhandled, so it then calls
	 * completionHandler.
	 */
	private MediaPlayer.OnErrorListener errorHandler = new MediaPlayer.OnErrorListener() {
		  @Override
	       public boolean onError(MediaPlayer mp, int what, int extra) {

			 Log.d("TeldeFen", "CMP: Error Registered: what: " + what + " extra: " + extra);
			 return false;
		 }
	};

    /**
     * Static, so the timer task in scheduleCrossFade can call the shared listener with the
     * instance that scheduled it.
     */
    private static void dispatchCompletion(CrossFadePlayer player) {
		if (completionListener != null)
			completionListener.onCompletion(player);
	}
}
