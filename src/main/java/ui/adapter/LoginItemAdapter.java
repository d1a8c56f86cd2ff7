/*
 * Builds and caches one input row per LoginItemInfo. getView ignores convertView and inflates a
 * row only the first time its position is asked for, binding it once with bindRow. Later calls
 * return the same view, so typed text, input type and the password-eye state stay with their
 * position. bindRow turns the info into the row's icons, hint, clear icon, input type, IME action
 * and length filter, and makes the right icon a show/hide-password toggle.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.yr.gamesdk.R;
import com.yr.gamesdk.widget.DeleteEditText;

import java.util.List;

import model.item.LoginItemInfo;

/**
 * Input rows of the account forms. Each position keeps its own row view, so the fields
 * and their typed text never move to another position.
 */
public class LoginItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<LoginItemInfo> items;
    /**
     * Rows cached by position; the cache is never cleared, so positions already shown keep their
     * old rows even if the items list changes.
     */
    private final SparseArray<View> rows = new SparseArray<View>();

    public LoginItemAdapter(Context context, List<LoginItemInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows no rows; getItem and getView still need a non-null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = rows.get(position);
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.yr_sdk_login_item, parent, false);
            // Only the last position gets Done, the others get Next. This is fixed when the row is
            // first built, so a row that later stops being last keeps Done.
            bindRow(row, items.get(position), position == getCount() - 1);
            rows.put(position, row);
        }
        return row;
    }

    private void bindRow(View row, LoginItemInfo item, boolean last) {
        ImageView icon = (ImageView) row.findViewById(R.id.yr_sdk_login_item_iv_icon);
        final DeleteEditText editText = (DeleteEditText) row.findViewById(R.id.yr_sdk_login_item_login_edtext);
        final ImageView rightIcon = (ImageView) row.findViewById(R.id.yr_sdk_login_item_iv_right);

        icon.setImageResource(item.getIconResId());
        editText.setHint(item.getHintResId());
        editText.setClearIconEnabled(item.isShowClearIcon());

        // INPUT_ACCOUNT and INPUT_TEXT both fall to the plain text default.
        switch (item.getInputKind()) {
            case LoginItemInfo.INPUT_PASSWORD:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case LoginItemInfo.INPUT_EMAIL:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        // A password input type switches to a monospace face; keep the normal one.
        editText.setTypeface(Typeface.DEFAULT);
        // NO_EXTRACT_UI keeps the full-screen landscape editor from covering the form. With three
        // items the rows get Next, Next, Done.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | (last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT));
        // For 0 no filter is set, so the field keeps whatever filters it already had.
        if (item.getMaxLength() > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(item.getMaxLength())});
        }

        // The toggle is wired whenever a right icon id is given, even on a field that is not a
        // password.
        if (item.getRightIconResId() != 0) {
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(item.getRightIconResId());
            // Starts dimmed to match the hidden state of a password field.
            rightIcon.setAlpha(0.5f);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The eye shows or hides the password; a dimmed eye means hidden.
                    boolean hidden = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
                    // On a password field the first tap finds PasswordTransformationMethod, shows
                    // the text and brightens the icon; the next tap hides it again and dims the
                    // icon.
                    if (hidden) {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        rightIcon.setAlpha(1f);
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        rightIcon.setAlpha(0.5f);
                    }
                    // Puts the cursor after the last character, so typing continues at the end.
                    editText.setSelection(editText.length());
                }
            });
        } else {
            rightIcon.setVisibility(View.GONE);
        }
    }
}
