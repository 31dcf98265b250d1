package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import live.sailing.t669857.R;

public class ThemeOverlayHelper {
    public static final int[] THEME_ATTRS = new int[] {android.R.attr.theme, R.attr.theme};
    public static final int[] THEME_OVERLAY_ATTRS = new int[] {R.attr.materialThemeOverlay};

    /**
     * Wraps a context with the theme given by the {@code materialThemeOverlay} attribute, with the
     * view's {@code android:theme} (or else {@code app:theme}) applied on top of it.
     * @return the wrapped Context, or the original Context if there is no overlay or the context
     * is already wrapped with it.
     */
    public static Context wrapWithThemeOverlay(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        // A resource id of 0 means the view declares no overlay.
        int materialThemeOverlayId = a.getResourceId(0, 0);
        a.recycle();
        // This skips wrapping a second time when the context already carries the same overlay
        // theme.
        boolean alreadyWrapped = (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;
        if (materialThemeOverlayId != 0 && !alreadyWrapped) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, materialThemeOverlayId);
            TypedArray themeAttrs = context.obtainStyledAttributes(attrs, THEME_ATTRS);
            int androidTheme = themeAttrs.getResourceId(0, 0);
            int appTheme = themeAttrs.getResourceId(1, 0);
            themeAttrs.recycle();
            // android:theme takes precedence over app:theme.
            int overrideTheme = androidTheme != 0 ? androidTheme : appTheme;
            if (overrideTheme != 0) {
                // force=true lets the view's own theme override values set by the overlay.
                contextThemeWrapper.getTheme().applyStyle(overrideTheme, true);
            }
            return contextThemeWrapper;
        }
        return context;
    }
}
