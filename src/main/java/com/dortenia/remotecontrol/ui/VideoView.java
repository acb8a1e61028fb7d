/*
 * Plays a video from a URI on a surface through a MediaPlayer and exposes that player to a
 * MediaController. Two fields drive the flow: currentState is what the player is actually doing,
 * and targetState is what callers last asked for. openVideo builds and asynchronously prepares a
 * new player once both a URI and a surface holder are present, registering this view's own
 * listener objects on it; the setters store caller listeners separately. Until the player leaves
 * the idle, preparing and error states, start, pause and seekTo only record the request in
 * targetState or seekWhenPrepared. suspend and resume call player methods by reflection and fall
 * back to releasing the player and reopening the video.
 */
package com.dortenia.remotecontrol.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.dortenia.remotecontrol.util.LogUtil;
import com.dortenia.remotecontrol.util.ReflectionUtil;

import java.io.IOException;
import java.util.Map;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl{

    /**
     * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready, and every other state as
     * having a usable player.
     */
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_SUSPENDED          = 6;
    private static final int STATE_RESUMING           = 7;
    private static final int STATE_SUSPENDED_RELEASED = 8;

    String logTag = "VideoView";
    int currentState = STATE_IDLE;
    /**
     * Records the caller's last request, such as PLAYING or PAUSED, even when the player cannot
     * act on it yet.
     */
    int targetState = STATE_IDLE;
    private Context context;
    private Uri uri;
    private Map headers;
    SurfaceHolder surfaceHolder = null;
    MediaPlayer mediaPlayer = null;
    int videoWidth;
    int videoHeight;
    int sarNum;
    int sarDen;
    private int screenWidth = -1;    
    private int screenHeight = -1;
    MediaController mediaController;
    /**
     * These internal listeners are attached to each new player in openVideo; the on-prefixed
     * fields hold the caller's listeners given through the setters.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeChangedListener(this);    
    MediaPlayer.OnPreparedListener onPreparedListener;
    MediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this);
    private MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);
    MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener errorListener = new ErrorListener(this);
    MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingUpdateListener(this); 
    int bufferPercent;
    private int duration;
    int seekWhenPrepared;  // recording the seek position while preparing
    /**
     * State saved by suspend and restored by a successful resume.
     */
    private int savedState;
    boolean canPause;
    boolean canSeekBackward;
    boolean canSeekForward;
    SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);
    
    public VideoView(Context context) {
        super(context);
        this.context = context;
        initVideoView();
    }
    
    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initVideoView();

    }

    /**
     * Does nothing when there is no player. Passing false keeps targetState, so a request made
     * before the video is reopened, such as PLAYING, still stands.
     */
    private void releaseMediaPlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState  = STATE_IDLE;
            }
        }
    }

    /**
     * The context must be an Activity, because the cast reads the display size; that size later
     * caps setVideoSize.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Taking focus lets key events reach onKeyDown.
        requestFocus();
        currentState = STATE_IDLE;
        targetState  = STATE_IDLE;
    }

    /**
     * Example with a desired size of 800: AT_MOST 600 gives 600, EXACTLY 600 gives 600, and
     * UNSPECIFIED gives 800.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize =  View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case View.MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    final void openVideo() {

        // Returns silently until both a URI and a surface exist, so the video opens on whichever
        // of the two arrives last.
        if (uri == null || surfaceHolder == null) {
            return;
        }

        // Broadcasts a pause command on that intent action so that music played elsewhere stops
        // before this video's audio begins.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);

        releaseMediaPlayer(false);

        try {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            // A duration of -1 makes getDuration ask the new player again instead of returning the
            // previous video's value.
            duration = -1;
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercent = 0;
            mediaPlayer.setDataSource(context, uri, headers);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns immediately and the state stays PREPARING until preparation
            // finishes.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
            // The controller is attached now that a player exists; it starts disabled because
            // PREPARING is not a playback state.
            attachMediaController();
        } catch (IOException ex) {
            Log.w(logTag, "Unable to open content: " + uri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // The failure is reported through the same error listener the player uses, with
            // MEDIA_ERROR_UNKNOWN; other exception types propagate to the caller.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(logTag, "Unable to open content: " + uri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    public void setMediaController(MediaController controller) {
        // Hides the old controller before swapping so that it is not left on screen.
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // Anchors to the parent when the parent is a View, and otherwise to this view.
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }   

    //---------------------------------------------------------------------
    StatusListener statusListener;    
    public void setStatusListener(StatusListener l) {
        this.statusListener = l;
    }    

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

 
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }


    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    /**
     * seekWhenPrepared is reset so a new URI starts from the beginning, and layout is requested
     * again so onMeasure runs afresh.
     */
    public void setVideoURI(Uri uri, Map headers) {
        this.uri = uri;
        this.headers = headers;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void stopPlayback() {
        LogUtil.log(this, "Enter VideoView [stopPlayback] method");
        // Clearing the URI makes later openVideo calls return early until a new URI is set.
        uri = null;
        if (mediaPlayer != null) {
            LogUtil.log(this, "Calling MediaPlayer [stop] method");
            mediaPlayer.stop();
            LogUtil.log(this, "Calling MediaPlayer [relese] method");
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState  = STATE_IDLE;
        }
    }  

    public void suspend() {
        if (isInPlaybackState()){
            // The reflected call's result must be a Boolean; true keeps the player suspended, and
            // false leads to a full release.
            boolean canSuspend = (Boolean) ReflectionUtil.invoke(mediaPlayer, "suspend", new Object[0]);
            if (canSuspend) {
                savedState = currentState;
                currentState = STATE_SUSPENDED;
                targetState = STATE_SUSPENDED;
            } else {
                releaseMediaPlayer(false);
                // Marks the player as released so that resume rebuilds it through openVideo.
                currentState = STATE_SUSPENDED_RELEASED;
                Log.w(logTag, "Unable to suspend video. Release MediaPlayer.");
            }
        }
    }
    
    public void setVideoSize(int w, int h) {
        getHolder().setFixedSize(671492102, 671492102);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Example: a request of 1920 by 1080 on a 1280 by 720 screen is cut to 1280 by 720. The
        // stored size is what onMeasure uses.
        if (w > screenWidth) { w = screenWidth;}
        if (h > screenHeight) { h = screenHeight;}
        getHolder().setFixedSize(w, h);
        videoWidth = w;
        videoHeight = h;
    }
    private void toggleMediaControllerVisibility() {
        // Needs a non-null controller; both callers check for it first.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    public void resume() {
        // There are three cases: a suspended view with no surface only records RESUMING; a
        // suspended player is resumed by reflection and gets its saved state back; a released
        // player is rebuilt by openVideo.
        if (surfaceHolder == null && currentState == STATE_SUSPENDED){
            targetState = STATE_RESUMING;
        } else if (mediaPlayer != null && currentState == STATE_SUSPENDED) {
            boolean canResume = (Boolean) ReflectionUtil.invoke(mediaPlayer, "resume", new Object[0]);
            if (canResume) {
                currentState = savedState;
                targetState = savedState;
            } else {
                Log.w(logTag, "Unable to resume video");              
            }

        } else if (currentState == STATE_SUSPENDED_RELEASED) {
            openVideo();
        }
    }

    @Override
    public boolean canPause() {
        // Returns the stored flag without querying the player.
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }

    public int getVideoWidth() {
        // Returns -1 when no player exists.
        return (mediaPlayer == null) ? -1 : mediaPlayer.getVideoWidth();
    }
    
    public int getVideoHeight() {
        return (mediaPlayer == null) ?  -1 : mediaPlayer.getVideoHeight() ; 
    }
    public int[] getVideoSize(){
        // Unlike getVideoWidth this does not check for null, so a player must exist.
        return new int[]{mediaPlayer.getVideoWidth(),mediaPlayer.getVideoHeight()};
    }
    @Override
    public int getBufferPercentage() {
        // Returns the last stored percentage while a player exists; openVideo resets it to 0 for
        // each new player.
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }



    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            // The first positive duration is cached. A non-positive value from the player is
            // queried again on each call, and leaving playback state resets the cache to -1.
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back, volume, menu and call keys are never handled here and go straight to super.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                                     keyCode != KeyEvent.KEYCODE_MENU &&
                                     keyCode != KeyEvent.KEYCODE_CALL &&
                                     keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            // Play/pause toggles playback and consumes the key; the controller is shown when
            // pausing and hidden when starting.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                  keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    && mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                // Example: a DPAD key during playback toggles the controller and is still passed
                // to super.
                toggleMediaControllerVisibility();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only for UNSPECIFIED specs and the spec size
        // otherwise, so the size is 0 until setVideoSize runs.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaControllerVisibility();
        }
        // Returning false means the view does not receive the rest of the gesture, so the
        // controller toggles once per touch-down.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaControllerVisibility();
        }
        return false;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        // The request is recorded even when the player is not ready or not playing.
        targetState = STATE_PAUSED;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            // A paused player is started before seeking, so a seek always resumes playback.
            if (!mediaPlayer.isPlaying()) {
                start();
            }
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            // Example: seekTo(30000) while PREPARING stores 30000 for later.
            seekWhenPrepared = msec;
        }
    }
        
    @Override
    public void start() {
        if (isInPlaybackState()) {        
            mediaPlayer.start();        	
            currentState = STATE_PLAYING;
        }
        // Recorded unconditionally, so a start requested during preparation is remembered in
        // targetState.
        targetState = STATE_PLAYING;
    }
}
