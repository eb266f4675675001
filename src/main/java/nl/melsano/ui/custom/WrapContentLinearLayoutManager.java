package nl.melsano.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose overridden layout call logs an IndexOutOfBoundsException instead of
 * letting it propagate.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Constructor used when the layout manager is created from XML attributes.
     *
     * @param context      Current context, will be used to access resources.
     * @param attrs        Attribute set for initialization parameters
     * @param defStyleAttr Style Attrs.
     * @param defStyleRes  Style Definitions
     */
    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // swallows the IndexOutOfBoundsException RecyclerView may throw during layout
    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // On the caught exception nothing is rethrown, so the call that threw simply ends early
        // for that pass.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is caught; any other exception still propagates.
            Log.e(WrapContentLinearLayoutManager.class.getSimpleName(), "meet a IOOBE in RecyclerView");
        }
    }
}
