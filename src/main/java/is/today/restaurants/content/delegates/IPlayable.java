/*
 * Declares the play-state machine for playable content (RESET, PLAYING, PAUSED), volume as a
 * proportion, and a listener that receives the content and its new play state.
 */
package is.today.restaurants.content.delegates;

import is.today.restaurants.content.IPlayableContent;

public interface IPlayable {
    public enum PlayState {
        RESET, PLAYING, PAUSED
    }

    void release();
    boolean play();
    boolean pause();
    boolean reset();
    boolean changeVolume(float proportion);

    PlayState getPlayState();
    float getVolume();

    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    public interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent playable, PlayState playState);
    }
}
