/*
 * A text input with autocomplete that shows its suggestions in its own modal ListPopupWindow,
 * anchored to the input, and takes its hint and extra width from an enclosing TextInputLayout. The
 * constructor themes the context and reads android:inputType, then builds the popup. setAdapter
 * keeps the popup's adapter equal to the view's adapter. showDropDown opens that popup directly
 * when the field is non-editable and touch exploration is on, and DropDownItemClickListener turns
 * a click in it into text. Under an AT_MOST width, onMeasure widens the view to fit the widest
 * nearby item, the popup background padding and the end icon.
 */
package app.dropdown;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.ListPopupWindow;

import app.theme.ThemeOverlayHelper;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import live.sailing.t669857.R;

public class AutoCompleteTextInput extends AppCompatAutoCompleteTextView {
    /**
     * Read from the system service, which can return null, so showDropDown checks it before use.
     */
    public final AccessibilityManager accessibilityManager;
    public final ListPopupWindow popup;
    /**
     * Scratch rect that the popup background's getPadding fills on each measure pass, so onMeasure
     * allocates no new Rect.
     */
    public final Rect dropDownPadding = new Rect();

    public AutoCompleteTextInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The overlay-wrapped context goes to super, so getContext() below returns it and both the
        // attributes and the popup use the overlay theme.
        super(ThemeOverlayHelper.wrapWithThemeOverlay(context, attrs, R.attr.autoCompleteTextViewStyle, 0), attrs, R.attr.autoCompleteTextViewStyle);
        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs,
                com.google.android.material.R.styleable.MaterialAutoCompleteTextView,
                R.attr.autoCompleteTextViewStyle, R.style.Widget_AppCompat_AutoCompleteTextView);
        // When android:inputType is present and equals TYPE_NULL, the key listener is dropped, so
        // typing no longer edits the text.
        if (attributes.hasValue(com.google.android.material.R.styleable.MaterialAutoCompleteTextView_android_inputType)
                && attributes.getInt(com.google.android.material.R.styleable.MaterialAutoCompleteTextView_android_inputType, InputType.TYPE_NULL) == InputType.TYPE_NULL) {
            setKeyListener(null);
        }

        accessibilityManager = (AccessibilityManager) themedContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

        popup = new ListPopupWindow(themedContext, null, R.attr.listPopupWindowStyle, 0);

        // Modal and anchored to this view; INPUT_METHOD_NOT_NEEDED keeps the popup from making
        // room for a soft keyboard.
        popup.setModal(true);
        popup.setAnchorView(this);
        popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);

        // At construction this is whatever adapter super holds, often null; the setAdapter
        // override keeps it in step afterwards.
        popup.setAdapter(getAdapter());

        popup.setOnItemClickListener(new DropDownItemClickListener(this));

        // Recycled only after the last read of the attributes, so it must stay below the inputType
        // check.
        attributes.recycle();
    }

    @Nullable
    @Override
    public CharSequence getHint() {
        CharSequence hint;
        TextInputLayout textInputLayout = getTextInputLayout();
        // Inside a TextInputLayout with its hint on, the layout's floating hint is reported
        // instead of the view's own hint.
        if (textInputLayout != null && textInputLayout.isHintEnabled()) {
            hint = textInputLayout.getHint();
        } else {
            hint = super.getHint();
        }
        return hint;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextInputLayout layout = getTextInputLayout();
        // super.getHint() is used because this class's getHint would return the layout's hint,
        // never null, while a hint is enabled; the empty hint is set only for the one manufacturer
        // string checked.
        if (layout != null && layout.isHintEnabled() && super.getHint () == null &&
                Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("meizu")) {
            setHint("");
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only an AT_MOST width is reworked; EXACTLY and UNSPECIFIED keep the size super measured.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int width = getMeasuredWidth();
            int measuredDropDownWidth = 0;

            final ListAdapter adapter = getAdapter();

            TextInputLayout layout = getTextInputLayout();
            if (adapter != null && layout != null) {
                View itemView = null;
                int itemType = 0;

                // UNSPECIFIED ignores the size part, so each item measures to its natural width.
                final int itemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
                final int itemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

                // Compute the maximum width of up to 15 items ending near the selected position.
                final int selectedPos = Math.max(0, !popup.isShowing() ? -1 : popup.getListView().getSelectedItemPosition());
                // Example: 40 items with item 30 selected give end 40 and start 25; a hidden popup
                // uses position 0, so 5 items give 0 to 5, and an empty adapter skips the loop.
                final int end = Math.min(adapter.getCount(), selectedPos + 15);
                final int start = Math.max(0, end - 15);

                for (int i = start; i < end; i++) {
                    final int positionType = adapter.getItemViewType(i);
                    // A view is reused only while the view type stays the same; on a type change
                    // it is reset to null so the adapter builds a fresh one.
                    if (positionType != itemType) {
                        itemType = positionType;
                        itemView = null;
                    }

                    itemView = adapter.getView(i, itemView, layout);
                    // measure needs layout params, so views that came without any get
                    // WRAP_CONTENT.
                    if (itemView.getLayoutParams() == null) {
                        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    itemView.measure(itemWidthMeasureSpec, itemHeightMeasureSpec);
                    measuredDropDownWidth = Math.max(measuredDropDownWidth, itemView.getMeasuredWidth());
                }

                // Add padding of the dropdown background drawable.
                Drawable bg = this.popup.getBackground();
                if (bg != null) {
                    bg.getPadding(dropDownPadding);
                    measuredDropDownWidth += dropDownPadding.left + dropDownPadding.right;
                }

                // Add the width of the end icon
                int baseWidthWithIcon = measuredDropDownWidth + layout.findViewById(com.google.android.material.R.id.text_input_end_icon).getMeasuredWidth();
                // The result only ever grows the width super measured, never shrinks it.
                width = Math.max(width, baseWidthWithIcon);
            }

            // Capped at the spec size, e.g. super 200, items 260 plus padding 16 plus icon 48
            // gives 324, which a 300 limit cuts to 300.
            setMeasuredDimension(Math.min(width, MeasureSpec.getSize(widthMeasureSpec)), getMeasuredHeight());
        }
    }

    @Nullable
    public final TextInputLayout getTextInputLayout() {
        // The nearest TextInputLayout ancestor wins; a view with no parent yields null.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
        }
        return null;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(@Nullable T adapter) {
        super.setAdapter(adapter);
        // super runs first so getAdapter() returns the new adapter before the popup is given it.
        this.popup.setAdapter(getAdapter());
    }

    @Override
    public void showDropDown() {
        // With a non-editable input field and touch exploration enabled,
        // show the popup directly instead of the filtered dropdown.
        if (getInputType() == InputType.TYPE_NULL
                && accessibilityManager != null
                && accessibilityManager.isTouchExplorationEnabled()) {
            // Shows this class's own popup rather than the dropdown the superclass would show.
            this.popup.show();
        } else {
            super.showDropDown();
        }
    }

    public static void setTextFromSelection(AutoCompleteTextInput textInput, Object selectedItem) {
        // The false argument sets the text without starting a new filtering pass.
        textInput.setText(textInput.convertSelectionToString(selectedItem), false);
    }

    /**
     * Handles a click on an item of the popup: the text is set from the item without filtering,
     * the caller's item click listener hears the click, and the popup is dismissed.
     */
    public static class DropDownItemClickListener implements AdapterView.OnItemClickListener {
        public final AutoCompleteTextInput textInput;

        public DropDownItemClickListener(AutoCompleteTextInput textInput) {
            this.textInput = textInput;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is looked up by position in the view's adapter.
            setTextFromSelection(textInput, textInput.getAdapter().getItem(position));
            AdapterView.OnItemClickListener listener = textInput.getOnItemClickListener();
            if (listener != null) {
                listener.onItemClick(parent, view, position, id);
            }
            // Dismissed after the caller's listener runs, so that listener still sees the popup
            // open.
            textInput.popup.dismiss();
        }
    }
}
