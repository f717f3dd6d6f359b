/*
 * Tests the TextSelectionMenu native module under Robolectric against a real AndroidTextInput view
 * holding "Hello world", after setupFormatMenu has run for its tag. The format and paste helpers
 * drive the selection and insertion callbacks found on that EditText, wrapped by openMenu, and
 * record each finished action mode in finishedMenus. Other tests call applyFormats and applyLink
 * through app.js. Assertions read the spans left in the EditText's Editable and the events the
 * module sent to JS, fetched through LaunchedApp.sent.
 */
package com.peldavia.app;

import static com.peldavia.app.LaunchedApp.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.belvatix.lib.ChatQuoteSpan;
import com.belvatix.lib.TextSelectionMenuModule;
import com.facebook.react.bridge.Arguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TextSelectionMenuModuleTest {
  @Rule
  public final LaunchedApp app = new LaunchedApp();

  /**
   * Filled by openMenu's onDestroyActionMode in the order modes finish; tests compare it with the
   * modes they opened to prove the module closed its menu.
   */
  private final List<ActionMode> finishedMenus = new ArrayList<>();
  private TextSelectionMenuModule module;
  private EditText editText;
  /**
   * React view tag of the text input; every module method here addresses the input by this tag.
   */
  private int tag;

  @Before
  public void createTextInput() throws Exception {
    // The module is found by the name "TextSelectionMenu", so it must be registered under exactly
    // that name.
    module = (TextSelectionMenuModule) app.reactContext().getCatalystInstance().getNativeModule("TextSelectionMenu");
    // Creates an AndroidTextInput with no props as child 0 of the root view.
    tag = app.createView("AndroidTextInput", Map.of(), app.rootTag(), 0);
    editText = (EditText) app.uiManager().resolveView(tag);
    editText.setText("Hello world");
    app.js(() -> module.setupFormatMenu(tag));
  }

  /** Opens a text menu as the EditText's editor does: its own Paste item, then the custom callback's. */
  private ActionMode openMenu(ActionMode.Callback custom) {
    // Puts an item with android.R.id.paste into the menu before the custom callback builds its
    // own, so the module always sees a menu that already holds the editor's Paste. onDestroy
    // records the mode before passing the call on.
    return app.activity.startActionMode(new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(0, android.R.id.paste, 0, "Paste");
        return custom.onCreateActionMode(mode, menu);
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return custom.onPrepareActionMode(mode, menu);
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return custom.onActionItemClicked(mode, item);
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        finishedMenus.add(mode);
        custom.onDestroyActionMode(mode);
      }
    });
  }

  /** Selects start..end, opens the selection menu, chooses "Форматировать" and then the format's entry. */
  private ActionMode format(int start, int end, String label) {
    editText.setSelection(start, end);
    ActionMode mode = openMenu(editText.getCustomSelectionActionModeCallback());
    // invalidate runs onPrepareActionMode, so the titles read below are those left after the
    // module's prepare step.
    mode.invalidate();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < mode.getMenu().size(); i++) {
      titles.add(mode.getMenu().getItem(i).getTitle().toString());
    }
    // The module's menu must hold only Paste and one "Форматировать" entry, which makes index 1
    // that entry.
    assertEquals(List.of("Paste", "Форматировать"), titles);
    mode.getMenu().performIdentifierAction(mode.getMenu().getItem(1).getItemId(), 0);

    // Choosing the entry must have shown a PopupMenu; the shadow hands back the most recent one.
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertEquals(7, popup.getMenu().size());
    // Clicks every entry titled label; an unknown label clicks nothing and nothing here fails for
    // it.
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (popup.getMenu().getItem(i).getTitle().toString().equals(label)) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
      }
    }
    return mode;
  }

  @Test
  public void formatMenuAppliesTheChosenFormatAndTellsJs() {
    // Offsets 0..5 select "Hello".
    ActionMode mode = format(0, 5, "Жирный");
    StyleSpan[] bold = editText.getText().getSpans(0, 5, StyleSpan.class);
    assertEquals(Typeface.BOLD, bold[0].getStyle());
    // Offsets arrive as doubles (0.0, 5.0) because bridge maps store every number as a double.
    assertEquals(List.of(Map.of("formatType", "bold", "selectedText", "Hello", "selectionStart", 0.0,
        "selectionEnd", 5.0)), sent("onFormatPress"));
    // Choosing a format finishes the selection menu exactly once.
    assertEquals(List.of(mode), finishedMenus);

    // Second event, index 1 below: a quote over "world" (6..11).
    format(6, 11, "Цитата");
    assertEquals(6, editText.getText().getSpanStart(editText.getText().getSpans(0, 11, ChatQuoteSpan.class)[0]));
    assertEquals("quote", ((Map<?, ?>) sent("onFormatPress").get(1)).get("formatType"));
  }

  @Test
  public void linkIsOnlySentAndACollapsedSelectionDoesNothingButCloseTheMenu() {
    // A link adds no span; the module only reports the selected "world" to JS.
    format(6, 11, "Ссылка");
    assertEquals(0, formatSpans());
    assertEquals("world", ((Map<?, ?>) sent("onFormatPress").get(0)).get("selectedText"));

    // A collapsed selection (3..3) sends no event, so the count stays at 1, and adds no span, yet
    // the menu is still finished.
    ActionMode collapsed = format(3, 3, "Курсив");
    assertEquals(1, sent("onFormatPress").size());
    assertEquals(0, formatSpans());
    assertTrue(finishedMenus.contains(collapsed));
  }

  /**
   * Counts only the four span kinds a text format can leave; ForegroundColorSpan and ChatQuoteSpan
   * are not counted.
   */
  private int formatSpans() {
    Editable text = editText.getText();
    return text.getSpans(0, text.length(), StyleSpan.class).length
        + text.getSpans(0, text.length(), UnderlineSpan.class).length
        + text.getSpans(0, text.length(), StrikethroughSpan.class).length
        + text.getSpans(0, text.length(), BackgroundColorSpan.class).length;
  }

  /** Pastes from the insertion menu at offset 5; true when the module handled it. */
  private boolean paste(ClipData clip) {
    app.activity.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    // A collapsed cursor between "Hello" and " world".
    editText.setSelection(5);
    ActionMode mode = openMenu(editText.getCustomInsertionActionModeCallback());
    // Clicking Paste reaches the module through onActionItemClicked; the return value tells
    // whether it handled the paste.
    return mode.getMenu().performIdentifierAction(android.R.id.paste, 0);
  }

  @Test
  public void pastingHtmlPutsItsPlainTextAtTheCursorAndSendsTheHtml() {
    assertTrue(paste(ClipData.newHtmlText("", "Hi there", "<b>Hi</b> there")));
    // The 8-character plain text goes in at offset 5, and the cursor lands after it at 5 + 8 = 13.
    assertEquals("HelloHi there world", editText.getText().toString());
    assertEquals(13, editText.getSelectionStart());
    assertEquals(List.of(Map.of("html", "<b>Hi</b> there", "position", 5.0, "pastedLength", 8.0)),
        sent("onRichPaste"));
    // A handled paste finishes the insertion menu.
    assertEquals(1, finishedMenus.size());
  }

  @Test
  public void markupLikePlainTextAndClipsWithoutHtmlAreLeftToTheDefaultPaste() {
    // An HTML clip whose plain text itself looks like markup is refused.
    assertFalse(paste(ClipData.newHtmlText("", "<b>Hi</b>", "<b>Hi</b>")));
    assertFalse(paste(ClipData.newPlainText("", "Hi there")));
    // Neither refused paste changes the text, since nothing else in this menu handles the Paste
    // item.
    assertEquals("Hello world", editText.getText().toString());
    assertTrue(sent("onRichPaste").isEmpty());
  }

  private static Map<String, Object> range(String type, int start, int end) {
    return Map.of("type", type, "start", start, "end", end);
  }

  @Test
  public void applyFormatsReplacesEveryFormatWithTheListedOnes() throws Exception {
    // A colour span over the whole text; no link is listed below, so applyFormats must drop it.
    editText.getText().setSpan(new ForegroundColorSpan(0xFF2988FF), 0, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    // The three strikethrough ranges are collapsed (3..3), start below zero (-1..2) and end past
    // the 11-character text (0..12); the asserts show none of them yields a span.
    app.js(() -> module.applyFormats(tag, Arguments.makeNativeArray(List.of(
        range("bold", 0, 5), range("quote", 6, 11), range("strikethrough", 3, 3), range("strikethrough", -1, 2),
        range("strikethrough", 0, 12)))));
    Editable text = editText.getText();
    assertEquals(0, text.getSpans(0, 11, ForegroundColorSpan.class).length);
    assertEquals(0, text.getSpans(0, 11, StrikethroughSpan.class).length);
    StyleSpan bold = text.getSpans(0, 11, StyleSpan.class)[0];
    assertEquals(Typeface.BOLD, bold.getStyle());
    assertEquals(5, text.getSpanEnd(bold));
    ChatQuoteSpan quote = text.getSpans(0, 11, ChatQuoteSpan.class)[0];
    assertEquals(6, text.getSpanStart(quote));
    // The quote's first-line leading margin must come to 22.
    assertEquals((3 + 8) * 2, quote.getLeadingMargin(true));
  }

  @Test
  public void applyFormatsKeepsTheLinksItLists() throws Exception {
    app.js(() -> module.applyLink(tag, 6, 11, "https://example.org"));
    // Listing the link's range must keep both its colour and underline spans.
    app.js(() -> module.applyFormats(tag, Arguments.makeNativeArray(List.of(range("link", 6, 11)))));
    Editable text = editText.getText();
    assertEquals(6, text.getSpanStart(text.getSpans(0, 11, ForegroundColorSpan.class)[0]));
    assertEquals(11, text.getSpanEnd(text.getSpans(0, 11, UnderlineSpan.class)[0]));
  }

  @Test
  public void applyLinkColoursAndUnderlinesAGoodRangeOnly() throws Exception {
    app.js(() -> module.applyLink(tag, 6, 11, "https://example.org"));
    // Ends at 20, past the text's length of 11, so this call must add nothing.
    app.js(() -> module.applyLink(tag, 8, 20, "https://example.org"));
    Editable text = editText.getText();
    ForegroundColorSpan[] colours = text.getSpans(0, 11, ForegroundColorSpan.class);
    assertEquals(1, colours.length);
    assertEquals(0xFF2988FF, colours[0].getForegroundColor());
    assertEquals(6, text.getSpanStart(colours[0]));
    assertEquals(11, text.getSpanEnd(text.getSpans(0, 11, UnderlineSpan.class)[0]));
    // At most one underline, so the rejected range left none of its own.
    assertFalse(text.getSpans(0, 11, UnderlineSpan.class).length > 1);
  }
}
