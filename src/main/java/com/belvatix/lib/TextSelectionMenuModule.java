/*
 * Adds a formatting menu to a React Native EditText and keeps its style spans in step with
 * JavaScript. setupFormatMenu installs two action-mode callbacks: the selection one adds a format
 * item that opens a popup of FORMAT_OPTIONS, and the insertion one routes paste through
 * pasteRichText. A chosen style is applied through applyFormat, except a link, which is only
 * reported; choices and rich pastes reach JS as onFormatPress and onRichPaste device events. JS
 * can then rebuild every span with applyFormats or add one link with applyLink, each resolving the
 * view by tag inside a UI block.
 */
package com.belvatix.lib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class TextSelectionMenuModule extends ReactContextBaseJavaModule {
    /**
     * Id of the format entry in the selection menu; it differs from the popup's item ids, which
     * are the indices 0 to 6 of FORMAT_OPTIONS.
     */
    private static final int FORMAT_MENU_ID = 999;
    /**
     * Each row pairs the key passed to applyFormat and sent to JS with the label shown in the
     * popup; a row's index is its popup item id, so the order here fixes which key a click maps
     * to.
     */
    private static final String[][] FORMAT_OPTIONS = {
            {"bold", "Жирный"},
            {"italic", "Курсив"},
            {"underline", "Подчёркивание"},
            {"strikethrough", "Зачёркивание"},
            {"spoiler", "Скрытый"},
            {"link", "Ссылка"},
            {"quote", "Цитата"}
    };

    /**
     * Set to the EditText most recently wired by setupFormatMenu; each call overwrites it.
     */
    private EditText currentEditText;

    public TextSelectionMenuModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setupFormatMenu(int viewTag) {
        ReactApplicationContext context = getReactApplicationContext();
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
        // UI blocks run on the UI thread after pending view operations, so a view created in the
        // same batch can be resolved by its tag.
        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    View view = nativeViewHierarchyManager.resolveView(viewTag);
                    // A tag that resolves to anything other than an EditText leaves the view
                    // untouched.
                    if (!(view instanceof EditText)) {
                        return;
                    }
                    final EditText editText = (EditText) view;
                    currentEditText = editText;

                    // The insertion mode is the menu shown at a bare cursor; only its paste item
                    // is intercepted.
                    editText.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            return true;
                        }
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed, so the
                            // system's items are shown as they are.
                            return false;
                        }
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            // Paste as plain text is left to the system, so no HTML goes to JS.
                            if (item.getItemId() == android.R.id.paste) {
                                // When pasteRichText consumes the paste the menu is closed and the
                                // system paste is skipped; otherwise returning false lets the
                                // system paste normally.
                                boolean handled = pasteRichText(editText);
                                if (handled) {
                                    mode.finish();
                                    return true;
                                }
                            }
                            return false;
                        }
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {}
                    });

                    editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            // Order 100 places the item among system items according to their
                            // order values.
                            menu.add(0, FORMAT_MENU_ID, 100, "Форматировать");
                            return true;
                        }
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // The item is added only when missing, so repeated prepare calls never
                            // duplicate it.
                            if (menu.findItem(FORMAT_MENU_ID) == null) {
                                menu.add(0, FORMAT_MENU_ID, 100, "Форматировать");
                            }
                            return true;
                        }
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if (item.getItemId() == FORMAT_MENU_ID) {
                                // The action mode is passed on so the popup can close it once a
                                // format is chosen.
                                showFormatPopup(editText, context, mode);
                                return true;
                            }
                            return false;
                        }
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {}
                    });

                } catch (Exception e) {
                    // Any failure is printed and swallowed, so the JS call itself never fails.
                    e.printStackTrace();
                }
            }
        });
    }

    private void showFormatPopup(EditText editText, ReactApplicationContext context, ActionMode mode) {
        // The popup is anchored to the EditText itself.
        PopupMenu popup = new PopupMenu(editText.getContext(), editText);

        for (int i = 0; i < FORMAT_OPTIONS.length; i++) {
            // Item id and order are both the row index, which the click handler uses to find the
            // key.
            popup.getMenu().add(0, i, i, FORMAT_OPTIONS[i][1]);
        }

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            // Ids outside the table, such as 999 or -1, are not handled by this listener.
            if (itemId < 0 || itemId >= FORMAT_OPTIONS.length) return false;

            String formatType = FORMAT_OPTIONS[itemId][0];
            // A backward selection starts after its end, so the two are put in order.
            int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
            int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());

            // An empty selection, or none at all where both ends are -1, sends nothing; the action
            // mode is still finished below.
            if (start < end) {
                // For a link no span is added here; JS receives the range and the selected text,
                // and applyLink is the method that styles a link range.
                if (formatType.equals("link")) {
                    String selectedText = editText.getText().toString().substring(start, end);
                    WritableMap params = Arguments.createMap();
                    params.putString("formatType", formatType);
                    params.putString("selectedText", selectedText);
                    params.putInt("selectionStart", start);
                    params.putInt("selectionEnd", end);
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onFormatPress", params);
                } else {
                    // The span is set before the event with start and end unchanged, so for "hello
                    // world" selected from 0 to 5 JS receives selectedText "hello" with 0 and 5.
                    applyFormat(editText, formatType, start, end);
                    WritableMap params = Arguments.createMap();
                    params.putString("formatType", formatType);
                    params.putString("selectedText", editText.getText().toString().substring(start, end));
                    params.putInt("selectionStart", start);
                    params.putInt("selectionEnd", end);
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onFormatPress", params);
                }
            }

            // Finishing the mode dismisses the selection toolbar whichever item was chosen.
            mode.finish();
            return true;
        });

        popup.show();
    }

    /**
     * Unknown keys fall through the switch without adding a span; "link" is coloured and underlined.
     * EXCLUSIVE_INCLUSIVE means text typed at the end of a range takes on the style, while text
     * typed at its start does not.
     */
    private void applyFormat(EditText editText, String formatType, int start, int end) {
        // An EditText's text is its own Editable, so spans set here show at once without calling
        // setText.
        Spannable spannable = editText.getText();

        switch (formatType) {
            case "bold":
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case "italic":
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case "underline":
                spannable.setSpan(new UnderlineSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case "strikethrough":
                spannable.setSpan(new StrikethroughSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case "spoiler":
                spannable.setSpan(new BackgroundColorSpan(0x1F000000), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case "link":
                spannable.setSpan(new ForegroundColorSpan(0xFF2988FF), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case "quote":
                // The quote sizes are scaled by screen density; at density 2.0 ChatQuoteSpan
                // receives 6, 16 and 8.0f.
                float density = editText.getResources().getDisplayMetrics().density;
                ChatQuoteSpan quoteSpan = new ChatQuoteSpan(
                    0xFF2988FF,
                    (int)(3 * density),
                    (int)(8 * density),
                    0x0A000000,
                    density * 4
                );
                spannable.setSpan(quoteSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
        }
    }

    /**
     * Reads the first clipboard item and, when it carries HTML, inserts its plain text at the
     * selection and sends the HTML to JS as onRichPaste; false leaves the paste to the system.
     */
    private boolean pasteRichText(EditText editText) {
        try {
            android.content.Context context = editText.getContext();

            ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(
                    android.content.Context.CLIPBOARD_SERVICE);

            // No clipboard service or an empty clipboard leaves the paste to the system.
            if (clipboard == null || !clipboard.hasPrimaryClip()) {
                return false;
            }

            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() == 0) {
                return false;
            }

            ClipData.Item item = clipData.getItemAt(0);
            CharSequence htmlText = item.getHtmlText();
            // coerceToText yields the text form of the item, which is what gets inserted into the
            // field.
            CharSequence plainText = item.coerceToText(context);

            // Plain text that itself holds both angle brackets, such as "a<b>c", is not treated as
            // rich, and the system pastes it unchanged.
            if (plainText != null && plainText.toString().contains("<") &&
                plainText.toString().contains(">")) {
                return false;
            }

            String html = null;
            if (htmlText != null) {
                html = htmlText.toString();
            } else if (plainText != null && plainText.toString().contains("<") &&
                       plainText.toString().contains(">")) {
                html = plainText.toString();
            }

            // Only content holding a '<' counts as rich.
            if (html != null && html.contains("<")) {
                final int start = editText.getSelectionStart();
                final int end = editText.getSelectionEnd();
                // The pasted length counts the plain text, not the HTML; pasting "Hi" with HTML
                // "<b>Hi</b>" at cursor 4 puts the cursor at 6 and reports position 4 and
                // pastedLength 2.
                final int textLength = plainText.length();

                Editable editable = editText.getText();
                // replace swaps any selected text for the plain text; with no selection start
                // equals end and it is a plain insert.
                editable.replace(start, end, plainText);
                editText.setSelection(start + textLength);

                WritableMap params = Arguments.createMap();
                params.putString("html", html);
                params.putInt("position", start);
                params.putInt("pastedLength", textLength);
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onRichPaste", params);

                return true;
            }
        } catch (Exception e) {
            // Any failure is printed and reported as not handled, so the system paste runs
            // instead.
            e.printStackTrace();
        }

        return false;
    }

    @ReactMethod
    public void applyFormats(int viewTag, ReadableArray formats) {
        ReactApplicationContext context = getReactApplicationContext();
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);

        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    View view = nativeViewHierarchyManager.resolveView(viewTag);
                    if (!(view instanceof EditText)) return;

                    EditText editText = (EditText) view;
                    Spannable spannable = editText.getText();

                    int textLength = spannable.length();
                    // Spans are first copied into an array over the whole text, so removing them
                    // inside the loop doesn't disturb the iteration; any span of these types goes,
                    // whatever added it.
                    Object[] spans = spannable.getSpans(0, textLength, Object.class);
                    for (Object span : spans) {
                        // A link's ForegroundColorSpan and UnderlineSpan are removed here too, and
                        // its "link" entry in formats puts them back.
                        if (span instanceof StyleSpan ||
                            span instanceof UnderlineSpan ||
                            span instanceof StrikethroughSpan ||
                            span instanceof BackgroundColorSpan ||
                            span instanceof ForegroundColorSpan ||
                            span instanceof ChatQuoteSpan) {
                            spannable.removeSpan(span);
                        }
                    }

                    for (int i = 0; i < formats.size(); i++) {
                        ReadableMap fmt = formats.getMap(i);
                        String type = fmt.getString("type");
                        int fmtStart = fmt.getInt("start");
                        int fmtEnd = fmt.getInt("end");

                        // Out-of-range entries are skipped; with 10 characters, start 8 end 12 or
                        // start 5 end 5 is dropped while start 0 end 10 is applied. An unknown
                        // type passes this check but applyFormat adds nothing.
                        if (fmtStart >= 0 && fmtEnd > fmtStart && fmtEnd <= spannable.length()) {
                            applyFormat(editText, type, fmtStart, fmtEnd);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @ReactMethod
    public void applyLink(int viewTag, int start, int end, String url) {
        ReactApplicationContext context = getReactApplicationContext();
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);

        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    View view = nativeViewHierarchyManager.resolveView(viewTag);
                    if (!(view instanceof EditText)) return;

                    EditText editText = (EditText) view;
                    Spannable spannable = editText.getText();

                    if (start >= 0 && end > start && end <= spannable.length()) {
                        applyFormat(editText, "link", start, end);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "TextSelectionMenu";
    }
}
