/*
 * Keeps the play state and volume for a playable item and reports each play-state transition to an
 * optional listener, passing the item and its new state. play, pause and reset each return true
 * only when they changed the state, so a repeated call does nothing and returns false.
 */
package is.today.restaurants.content.delegates;

import is.today.restaurants.content.IPlayableContent;

// no matter how different, or what form an item that is playable takes, it contains the
// below functions to send actual events to it's IPlayable display device.
public class ContentPlayDelegate implements IPlayable {
    private final IPlayableContent _playable;
    private PlayState _state = PlayState.RESET;
    private OnPlayStateChangedListener _listener;
    private float _volume = 1f;

    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override public boolean play() {
        boolean didPlay = false;

        // Plays from RESET or PAUSED; e.g. calling play() twice returns true, then false, with one
        // listener call.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }

            didPlay = true;
        }

        return didPlay;
    }

    @Override public boolean pause() {
        boolean didPause = false;

        // Only PLAYING can pause; pausing from RESET returns false and leaves the state RESET.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }

            didPause = true;
        }

        return didPause;
    }

    @Override public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override public boolean reset() {
        boolean didReset = false;

        // Resets from PLAYING or PAUSED; resetting an already reset item returns false without
        // notifying.
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }

            didReset = true;
        }

        return didReset;
    }

    @Override public PlayState getPlayState() {
        return _state;
    }

    @Override public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    /**
     * Out-of-range values throw before any change; otherwise the value is only stored, and the
     * result tells whether it differed: from 1, changeVolume(0.5) returns true and a second
     * changeVolume(0.5) returns false.
     */
    @Override public boolean changeVolume(float proportion) {
        if (proportion < 0f || proportion > 1f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean didChangeVolume = false;

        if (_volume != proportion) {
            didChangeVolume = true;
            _volume = proportion;
        }

        return didChangeVolume;
    }

    @Override public float getVolume() {
        return _volume;
    }
}
