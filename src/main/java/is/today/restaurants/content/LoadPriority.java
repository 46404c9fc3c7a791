package is.today.restaurants.content;

import is.today.restaurants.content.delegates.IContentLifecycle;

/**
 * Orders content loading by content type, lifecycle state and sub priority.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * The ordinal of these content types is used when comparing priorities.
     * Do not rearrange the order of these if you are not aware of the consequences!
     */
    public static enum ContentType {OVERLAY_VIEWPORT, TILE_VIEWPORT, OVERLAY, TILE_FOREGROUND, OVERLAY_BACKGROUND, TILE_BACKGROUND}

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;

    /**
     * Orders content that has the same lifecycle state.
     */
    private final int _subPriority;

    // ------------------------------------------------------------------------------------
    // PUBLIC
    // ------------------------------------------------------------------------------------

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority other)
    {
        // -1 is the result for a null other, for a lifecycle state with a higher ordinal than the
        // other's, and for a lower sub priority at the same state.
        int returnValue = -1;

        if( other != null )
        {
            // TILE_BACKGROUND always compares below every other content type, whatever the
            // lifecycle state or sub priority. Two TILE_BACKGROUND entries fall through to the
            // normal comparison.
            if( _contentType == ContentType.TILE_BACKGROUND )
            {
                if( other._contentType != ContentType.TILE_BACKGROUND )
                {
                    return returnValue;
                }
            }
            else if( other._contentType == ContentType.TILE_BACKGROUND )
            {
                return 1;
            }

            //Compare lifecycle states
            if( _lifecycleState.ordinal() <= other._lifecycleState.ordinal() )
            {
                // Reached only when this state's ordinal is not above the other's. A lower
                // lifecycle ordinal compares greater.
                if( other._lifecycleState.ordinal() > _lifecycleState.ordinal() )
                {
                    returnValue = 1;
                }
                else
                {
                    //Lifecycle states are equal. Check the sub priority.
                    int subPriorityDiff = _subPriority - other._subPriority;

                    // A higher sub priority compares greater. On a tie, a lower content type
                    // ordinal compares greater: OVERLAY_VIEWPORT (0) against TILE_VIEWPORT (1)
                    // gives 1 - 0 = 1.
                    if( subPriorityDiff > 0 )
                    {
                        //sub priorities differ from one another.
                        returnValue = 1;
                    }
                    else if( subPriorityDiff >= 0 )
                    {
                        //sub priorities are equal. Sort by content type.
                        returnValue = other._contentType.ordinal() - _contentType.ordinal();
                    }
                }
            }
        }

        return returnValue;
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
