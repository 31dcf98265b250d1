/*
 * Exercises AutoCompleteTextInput under Robolectric by placing it in a hinted TextInputLayout on a
 * live activity and checking four behaviors: an inputType of none removes the key listener so
 * typed keys are ignored, showDropDown switches to the control's own popup while touch exploration
 * is on, the hint is read from the enclosing layout while the internal hint field is emptied for
 * one manufacturer, and measuring under AT_MOST grows the width to fit the widest of the first
 * fifteen adapter items. Each test builds fresh controls through show(), which replaces the
 * activity's content each time.
 */
package app.dropdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteTextInputTest {

    /**
     * Built through setup() so the activity is created, started and resumed before any control is
     * added to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * An inputType of none is what makes a control read-only here; show(null) gives the editable
     * case for comparison.
     */
    private final AttributeSet readOnly = Robolectric.buildAttributeSet().addAttribute(android.R.attr.inputType, "none").build();
    /**
     * Reassigned by each show() call; the width test reads it to set the end icon mode and to
     * measure the whole layout.
     */
    private TextInputLayout layout;

    /** Puts a control in a TextInputLayout with the hint "Label" on the activity's screen. */
    private AutoCompleteTextInput show(AttributeSet attrs) {
        layout = new TextInputLayout(activity);
        layout.setHint("Label");
        AutoCompleteTextInput input = new AutoCompleteTextInput(activity, attrs);
        layout.addView(input);
        // setContentView replaces whatever an earlier show() put there, so a test may call show()
        // twice and only the last control is on screen.
        activity.setContentView(layout);
        return input;
    }

    private static void type(View view) {
        // Focus comes first so the key event reaches the control's key listener; an ACTION_DOWN of
        // KEYCODE_A inserts "a" only when a listener is present.
        view.requestFocus();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    }

    @Test
    public void readOnlyInputDropsTheKeyListener() {
        AutoCompleteTextInput input = show(readOnly);
        assertNull(input.getKeyListener());
        type(input);
        // With no key listener the key press is dropped, so the text stays empty.
        assertEquals("", input.getText().toString());

        AutoCompleteTextInput editable = show(null);
        assertNotNull(editable.getKeyListener());
        type(editable);
        assertEquals("a", editable.getText().toString());
    }

    @Test
    public void popupShowsUnderTouchExplorationAndAnItemClickSetsTheText() {
        AutoCompleteTextInput input = show(readOnly);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"Apple", "Banana"});
        input.setAdapter(adapter);
        int[] clicked = {-1};
        input.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);

        // Touch exploration is off by default, so the built-in drop-down shows and the control's
        // own popup stays hidden.
        input.showDropDown();
        assertTrue(input.isPopupShowing());
        assertFalse(input.popup.isShowing());
        input.dismissDropDown();

        // Once touch exploration is enabled on the control's accessibility manager, showDropDown
        // shows the own popup instead, backed by the same adapter.
        shadowOf(input.accessibilityManager).setTouchExplorationEnabled(true);
        input.showDropDown();
        assertTrue(input.popup.isShowing());
        assertFalse(input.isPopupShowing());
        assertSame(adapter, input.popup.getListView().getAdapter());

        // Clicking position 1 writes "Banana" into the field, forwards position 1 to the item
        // click listener and closes both popups.
        input.popup.performItemClick(1);
        assertEquals("Banana", input.getText().toString());
        assertEquals(1, clicked[0]);
        assertFalse(input.popup.isShowing());
        assertFalse(input.isPopupShowing());
    }

    @Test
    public void hintComesFromTheLayoutAndIsEmptiedOnMeizu() {
        AutoCompleteTextInput input = show(null);
        assertEquals("Label", input.getHint().toString());
        // The hint is reported from the layout while the control's own mHint field stays null.
        assertNull(ReflectionHelpers.getField(input, "mHint"));

        // After this manufacturer is set, a newly built control has mHint set to an empty string
        // rather than null.
        ShadowBuild.setManufacturer("Meizu");
        input = show(null);
        assertEquals("", ReflectionHelpers.getField(input, "mHint").toString());
    }

    @Test
    public void widthGrowsToTheWidestOfFifteenItemsUnderAtMostOnly() {
        AutoCompleteTextInput input = show(null);
        // The drop-down menu end icon mode adds an end icon whose measured width counts toward the
        // wanted width.
        layout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
        // Sixteen items where only the last is wide: if it were measured the width would exceed
        // wanted, so the equality below shows only the first fifteen are counted.
        String[] items = new String[16];
        java.util.Arrays.fill(items, "Apple");
        items[15] = "A sixteenth item, far wider than the fifteen before it";
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        input.setAdapter(adapter);
        // Measuring the layout first gives the end icon a measured width to read below.
        layout.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        View item = adapter.getView(0, null, layout);
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        Rect padding = new Rect();
        input.popup.getBackground().getPadding(padding);
        int endIcon = layout.findViewById(com.google.android.material.R.id.text_input_end_icon).getMeasuredWidth();
        // wanted is one item's unconstrained width plus the popup background's left and right
        // padding plus the end icon width; the first fifteen items are the same string, so item 0
        // stands for the widest.
        int wanted = item.getMeasuredWidth() + padding.left + padding.right + endIcon;

        // With an AT_MOST limit of 2000 the width grows to exactly wanted.
        input.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(wanted, input.getMeasuredWidth());
        // A limit one pixel below wanted caps the width at that limit instead.
        input.measure(MeasureSpec.makeMeasureSpec(wanted - 1, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(wanted - 1, input.getMeasuredWidth());
        // Under UNSPECIFIED no growth takes place, so the width stays below wanted.
        input.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertTrue(input.getMeasuredWidth() < wanted);
    }
}
