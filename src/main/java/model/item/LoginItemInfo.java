/*
 * Describes one input row of the account forms as fixed values. LoginItemAdapter reads it to
 * choose each field's icons, hint, clear icon, keyboard type and length filter.
 */
package model.item;

/**
 * One input row of the account forms (icon, hint, input kind, length limit).
 */
public class LoginItemInfo {

    /** Input kinds. */
    public static final int INPUT_TEXT = 1;
    /**
     * INPUT_ACCOUNT has no case of its own in LoginItemAdapter; like INPUT_TEXT and any unknown
     * value, it gets plain text input.
     */
    public static final int INPUT_ACCOUNT = 2;
    public static final int INPUT_PASSWORD = 3;
    public static final int INPUT_EMAIL = 4;

    private final int iconResId;
    /**
     * In LoginItemAdapter, 0 hides the right icon. Any other value shows it with the
     * show/hide-password toggle, whatever the input kind.
     */
    private final int rightIconResId;
    private final boolean showClearIcon;
    private final int inputKind;
    private final int hintResId;
    /**
     * Any value of 0 or less means LoginItemAdapter sets no LengthFilter.
     */
    private final int maxLength;
    private final boolean required;

    /**
     * @param iconResId      icon at the left
     * @param rightIconResId icon at the right (the password eye), 0 for none
     * @param showClearIcon  whether the field shows its clear icon
     * @param inputKind      one of INPUT_TEXT, INPUT_ACCOUNT, INPUT_PASSWORD, INPUT_EMAIL
     * @param hintResId      hint string
     * @param maxLength      longest input, 0 for no limit
     */
    public LoginItemInfo(int iconResId, int rightIconResId, boolean showClearIcon, int inputKind,
                         int hintResId, int maxLength) {
        // The six-argument form always makes the field required.
        this(iconResId, rightIconResId, showClearIcon, inputKind, hintResId, maxLength, true);
    }

    /** As above; required is false for an optional field. */
    public LoginItemInfo(int iconResId, int rightIconResId, boolean showClearIcon, int inputKind,
                         int hintResId, int maxLength, boolean required) {
        this.iconResId = iconResId;
        this.rightIconResId = rightIconResId;
        this.showClearIcon = showClearIcon;
        this.inputKind = inputKind;
        this.hintResId = hintResId;
        this.maxLength = maxLength;
        this.required = required;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getRightIconResId() {
        return rightIconResId;
    }

    public boolean isShowClearIcon() {
        return showClearIcon;
    }

    public int getInputKind() {
        return inputKind;
    }

    public int getHintResId() {
        return hintResId;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isRequired() {
        return required;
    }
}
