/*
 * Hands out a fresh, empty AnimatorSet on each call to createAnimatorSet.
 */
package is.today.restaurants.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {

    public AnimatorSetFactory() {
    }

    public AnimatorSet createAnimatorSet () {
        return new AnimatorSet();
    }
}
