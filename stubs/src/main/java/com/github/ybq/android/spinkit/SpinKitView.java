// Stand-in for SpinKit's SpinKitView, which no package registry serves: a view that shows
// indeterminate progress, here Android's own spinning ProgressBar.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        // SpinKit style and colour attributes are ignored, unlike the real view.
        super(context, attrs);
        setIndeterminate(true);
    }
}
