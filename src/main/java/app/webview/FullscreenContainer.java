package app.webview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the fullscreen video view while it is laid over the decor view.
 */
public class FullscreenContainer extends FrameLayout {

    /**
     * Without an AttributeSet constructor it cannot be inflated from layout XML.
     */
    public FullscreenContainer(Context context) {
        super(context);
    }
}
