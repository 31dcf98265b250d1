/*
 * Checks that ThemeOverlayHelper.wrapWithThemeOverlay wraps a context in the materialThemeOverlay
 * style and then applies a view's own theme on top, with android:theme taking precedence over the
 * app theme attribute. It also checks that the given context comes back unchanged when no overlay
 * attribute is present or the context is already wrapped. Lightness is judged by resolving
 * isLightTheme, which the dark and light AppCompat overlays resolve differently.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import app.dropdown.AutoCompleteTextInput;

import live.sailing.t669857.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * materialThemeOverlay is always set to the dark overlay; each theme attribute is added only
     * when its argument is non-null.
     */
    private static AttributeSet overlay(String androidTheme, String appTheme) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark");
        if (androidTheme != null) {
            builder.addAttribute(android.R.attr.theme, androidTheme);
        }
        if (appTheme != null) {
            builder.addAttribute(R.attr.theme, appTheme);
        }
        return builder.build();
    }

    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // A boolean attribute resolves to nonzero data when true.
        return value.data != 0;
    }

    @Test
    public void controlIsBuiltInTheOverlayWithTheViewsThemeOverIt() {
        // The control's context has the dark overlay as its theme resource yet resolves as light,
        // so the light app theme was applied over the overlay.
        Context themed = new AutoCompleteTextInput(activity, overlay(null, "@style/ThemeOverlay.AppCompat.Light")).getContext();
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((ContextThemeWrapper) themed).getThemeResId());
        assertTrue(isLight(themed));

        // With no view theme the dark overlay alone decides.
        Context plain = ThemeOverlayHelper.wrapWithThemeOverlay(activity, overlay(null, null), 0, 0);
        assertFalse(isLight(plain));
        // With both attributes present, the light android:theme wins over the dark app theme.
        Context androidOverApp = ThemeOverlayHelper.wrapWithThemeOverlay(activity,
                overlay("@style/ThemeOverlay.AppCompat.Light", "@style/ThemeOverlay.AppCompat.Dark"), 0, 0);
        assertTrue(isLight(androidOverApp));
    }

    @Test
    public void contextIsKeptWithoutAnOverlayOrWhenAlreadyWrapped() {
        // An attribute set without materialThemeOverlay returns the very same activity object.
        assertSame(activity, ThemeOverlayHelper.wrapWithThemeOverlay(activity, Robolectric.buildAttributeSet().build(), 0, 0));
        Context wrapped = ThemeOverlayHelper.wrapWithThemeOverlay(activity, overlay(null, null), 0, 0);
        // Wrapping an already wrapped context returns that same context, so overlays are not
        // stacked.
        assertSame(wrapped, ThemeOverlayHelper.wrapWithThemeOverlay(wrapped, overlay(null, null), 0, 0));
    }
}
