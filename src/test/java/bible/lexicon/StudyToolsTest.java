/*
 * Exercises the app's study tools end to end under Robolectric: each test installs sample modules,
 * starts the activity, then drives the concordance, exegetical study, passage translation, lexicon
 * and word-option screens through clicks, touches and dialogs. Helpers find views by id, flatten a
 * view tree into "|"-joined text for row checks, and tap list rows or grid cells by the text they
 * show. Searches finish off the main thread, so every action is followed by idle() or by runUntil
 * on a condition such as isTasksEmpty or !isSearching before anything is asserted. Settings
 * changed partway through a test stay in force for its later steps.
 */
package bible.lexicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bible.lexicon.modules.Module;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.BibleAloneTab;
import bible.lexicon.ui.ConcordanceDetailTab;
import bible.lexicon.ui.ConcordanceTab;
import bible.lexicon.ui.ExegeticalStudyContextTab;
import bible.lexicon.ui.ExegeticalStudyTab;
import bible.lexicon.ui.ExegeticalStudyTextTab;
import bible.lexicon.ui.ExportPreviewTab;
import bible.lexicon.ui.LexiconDetailTab;
import bible.lexicon.ui.LexiconTab;
import bible.lexicon.ui.LexiconsTab;
import bible.lexicon.ui.ModuleDownloadTab;
import bible.lexicon.ui.NDLWindow;
import bible.lexicon.ui.PassageTranslationTab;

/** Issue "Study tools": each job from the running app on the sample modules. */
public class StudyToolsTest extends AppTestBase {

    /**
     * Module identifiers for the tests that need every sample; passageTranslation installs a
     * subset without the Greek lexicon on purpose.
     */
    private static final String[] ALL = {"tr", "kjv", "wlc", "grstrong", "hbstrong", "endict"};

    /**
     * Callers cast the result to the tab type they expect, so landing on the wrong tab fails with
     * a ClassCastException rather than a later assertion.
     */
    private TabBase selected() {
        return activity.tabs.getSelected().content;
    }

    /**
     * The selected tab inside a window's own tab bar, which is where detail, analysis and tool
     * tabs open after a row or "more" item is tapped.
     */
    private static TabBase subTab(NDLWindow window) {
        return window.getNDLContent().getTabs().getSelected().content;
    }

    /** The list with this id in the dialog shown last, once it holds rows. */
    private static ListView dialogList(int id) {
        // Because getLatestDialog is used, this must run right after the tap that opened the
        // dialog; waiting for a non-zero count covers adapters that fill asynchronously.
        ListView list = ShadowDialog.getLatestDialog().findViewById(id);
        runUntil(() -> list.getAdapter().getCount() > 0, 20000);
        return list;
    }

    /**
     * Depth-first walk that appends each TextView's text plus "|", so a row with a title "TR" and
     * a verse becomes "TR|Ἐν ἀρχῇ ...|"; views that are not text add only their descendants' text.
     */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static String row(ListView list, int i) {
        // Asks the adapter for a new view with no convertView, so rows can be read even when they
        // are scrolled out of sight or no layout pass has run.
        return text(list.getAdapter().getView(i, null, list));
    }

    /** Taps the row of a list that shows this text. */
    private static void tapRow(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Wrapping both sides in "|" matches whole cells only: "TR" matches a row "TR|Ἐν...|"
            // but not one starting "GTR|"; the first matching row wins.
            if (("|" + row(list, i)).contains("|" + shown + "|")) {
                // The clicked view is passed as null and the id as the position, so listeners that
                // only use position or id behave as on a real tap.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    private static void tapGrid(GridView grid, String item) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are compared through String.valueOf, so books and numbers are matched by
            // their string form, such as "Jn" or "18".
            if (String.valueOf(grid.getAdapter().getItem(i)).equals(item)) {
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no grid item " + item);
    }

    /** Submits the sub-tab's passage again and, once its search has read a row, picks this Bible in the open menu. */
    private static void pickWhileRunning(TabBase sub, int passageSelect, ListView bibles, String bible) throws InterruptedException {
        // Reopening the passage selector and confirming it unchanged restarts the sub-tab's search
        // on the same passage.
        sub.getContent().findViewById(passageSelect).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs exactly one main-looper task, the submit, rather than idling, so the background
        // search starts but none of its results are delivered yet.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the submit, which starts it
        // A real sleep lets the background thread get through its first word, so the Bible switch
        // below lands on a search that is already running.
        Thread.sleep(500); // the first word is read meanwhile
        tapRow(bibles, bible);
        // Only after every task has ended do the rows show which Bible was searched, which is what
        // callers assert.
        runUntil(sub::isTasksEmpty, 20000);
    }

    /** In the passage selector shown last: a book, a chapter, then the verse or the submit button. */
    private static void pickPassage(String book, String chapter, String verse) {
        // The From grid first lists books, then the chosen book's chapters, then its verses, so
        // the same grid is tapped for each step.
        Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(R.id.idPassageSelectorPassagesGridFrom);
        tapGrid(grid, book);
        tapGrid(grid, chapter);
        if (verse != null) tapGrid(grid, verse);
        else ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger's swipe of 200 px to the left from (x, y) of a view, dispatched through its parent. */
    private static void swipeLeft(View view, float x, float y) {
        // Events go to the parent so that its own interception decides the gesture, as with a real
        // finger; local (x, y) are offset by the view's left and top into the parent's
        // coordinates.
        ViewGroup parent = (ViewGroup) view.getParent();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], view.getLeft() + x - 100 * i, view.getTop() + y, 0));
        idle();
    }

    /** Types a phrase into a browser's search field, taps search and waits for the end. */
    private static void search(NDLWindow window, String phrase) {
        // A null phrase keeps whatever the field already holds, such as a passage written into it
        // by the selector.
        if (phrase != null) window.getNDLBrowser().etSearchedText.setText(phrase);
        window.getNDLBrowser().btSearch.performClick();
        idle();
        // Completion is detected by the browser's isSearching flag, not by the row count, since a
        // search may legitimately end with zero rows.
        runUntil(() -> !window.getNDLBrowser().isSearching, 20000);
    }

    private static ListView results(NDLWindow window) {
        return window.getNDLBrowser().lvItems;
    }

    /** Taps "more" in a window's content bar, then the item with this title. */
    private static void more(NDLWindow window, String title) {
        // The "more" button opens a context menu whose items are then matched by their shown
        // title.
        window.getNDLContent().getContent().findViewById(R.id.idNDLContentTabsListToolbarMore).performClick();
        idle();
        tapRow(dialogList(R.id.idContextMenuItems), title);
    }

    private static CheckBox exactPhrase(NDLWindow window) {
        // The advanced options are table rows identified only by their label text, so the row
        // whose text starts with "Exact phrase|" is located and its checkbox found by id inside
        // it.
        TableLayout t = window.getNDLBrowser().lAdvancedOptionsTable;
        for (int i = 0; i < t.getChildCount(); i++)
            if (text(t.getChildAt(i)).startsWith("Exact phrase|"))
                return t.getChildAt(i).findViewById(R.id.idNDLBrowserAdvancedOptionsRowCheck);
        throw new AssertionError("no exact phrase option");
    }

    private static String html(WebView web) {
        // Reads the data last passed to loadDataWithBaseURL; where content loads asynchronously,
        // callers first wait until a load has been recorded.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The verse text view of one Bible in the study's text tab. */
    private static TextView studyVerse(ExegeticalStudyTextTab text, String bible) {
        // Each child of the verses container is one Bible's block holding a title view and a
        // passage view, matched here by an exact title.
        LinearLayout verses = text.getContent().findViewById(R.id.idTabExegeticalStudyVerses);
        for (int i = 0; i < verses.getChildCount(); i++)
            if (((TextView) verses.getChildAt(i).findViewById(R.id.idExegeticalstudyTextTitle)).getText().toString().equals(bible))
                return verses.getChildAt(i).findViewById(R.id.idExegeticalstudyTextPassage);
        throw new AssertionError("no verse of " + bible);
    }

    /** The Bibles of the study's text tab, in the order their verses are shown. */
    private static String verseTitles(ExegeticalStudyTextTab text) {
        // Yields the titles in child order, such as "KJV|TR|", so a reordering can be checked with
        // one string comparison.
        LinearLayout verses = text.getContent().findViewById(R.id.idTabExegeticalStudyVerses);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < verses.getChildCount(); i++)
            sb.append(((TextView) verses.getChildAt(i).findViewById(R.id.idExegeticalstudyTextTitle)).getText()).append('|');
        return sb.toString();
    }

    /** Drags a row of a drag-and-drop list by its left edge onto another row. */
    private static void drag(ListView list, int from, int to) {
        // Touches go straight to the list's onTouchEvent at x = 1, with a down on the source row
        // and an up on the target row at the same time stamp and no move in between.
        long t = android.os.SystemClock.uptimeMillis();
        // getChildAt needs the rows to be laid out and visible, so the indexes count from the
        // first visible row.
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, list.getChildAt(from).getTop() + 1, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, list.getChildAt(to).getTop() + 1, 0));
        idle();
    }

    /** Cursors still open (with their windows) that the app opened in this method, e.g. "Tab.method". */
    private static long openCursors(String method) {
        // Counts CloseGuard reports whose stack contains a frame like "Class.method(" for the
        // given name; tests compare counts taken before and after an action, or expect zero, since
        // other reports may already exist.
        return org.robolectric.shadows.ShadowCloseGuard.getErrors().stream()
                .filter(e -> java.util.Arrays.stream(e.getStackTrace()).anyMatch(f -> f.toString().contains(method + "("))).count();
    }

    /** Taps a word of a text whose words are clickable spans. */
    private static void tapWord(TextView tv, String word) {
        // The first occurrence of the word is used, and the clickable span covering its first
        // character is the one tapped.
        Spannable text = (Spannable) tv.getText();
        int start = text.toString().indexOf(word);
        assertTrue(word, start >= 0);
        ClickableSpan span = text.getSpans(start, start + 1, ClickableSpan.class)[0];
        // Selecting the span's range before onClick reproduces the selection a real tap over that
        // word leaves behind.
        Selection.setSelection(text, text.getSpanStart(span), text.getSpanEnd(span));
        span.onClick(tv);
        idle();
    }

    @Test
    public void concordance() throws Exception {
        installModules(ALL);
        startApp();
        // The drawer index opens the Bible-module menu from which the concordance's Bible is
        // chosen.
        tapDrawer(32);
        tapRow(dialogList(R.id.idModulesMenuList), "TR");
        ConcordanceTab tab = (ConcordanceTab) selected();
        ListView list = results(tab);
        // Transliteration, Greek, Strong's number, a tagged form and a two-word phrase should each
        // find the one sample verse, with toast and tab subtitle agreeing on the count.
        for (String phrase : new String[] {"logos", "λογος", "3056", "logos@N-NSM", "ho logos"}) {
            search(tab, phrase);
            assertEquals(phrase, 1, list.getAdapter().getCount());
            assertEquals(phrase, "Showing 1 results", ShadowToast.getTextOfLatestToast());
            assertTrue(phrase, activity.tabs.getSelected().subtitle.endsWith("(1x)"));
        }
        // The same two words in reverse order find nothing, so word order in a phrase matters.
        search(tab, "logos ho");
        assertEquals(0, list.getAdapter().getCount());
        // in developer mode ";" joins phrases of any word count
        Config.isDebug = true;
        search(tab, "logos;en arche");
        assertEquals(2, list.getAdapter().getCount());
        // A query of only spaces and punctuation yields no rows and the "No matches found." toast.
        search(tab, " , . ");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No matches found.", ShadowToast.getTextOfLatestToast());

        search(tab, "logos");
        assertTrue(row(list, 0).startsWith("Jn 1,1|3|Ἐν ἀρχῇ ἦν ὁ λόγος,"));
        String verse = ((ConcordanceTab.ConcordanceItem) list.getAdapter().getItem(0)).verse.content;
        // Splitting on the highlight tag gives one more piece than there are highlights, so 3
        // means three marked words, matching the "3" column of the row.
        assertEquals(3, verse.split("<font color=").length - 1);
        list.performItemClick(null, 0, 0);
        idle();
        ConcordanceDetailTab detail = (ConcordanceDetailTab) subTab(tab);
        ListView texts = detail.getContent().findViewById(R.id.idTabConcordanceDetailTextsList);
        // The detail tab loads the TR and KJV texts of the verse in the background, so the row
        // count is awaited.
        runUntil(() -> texts.getAdapter().getCount() == 2, 20000);
        assertTrue(row(texts, 0).startsWith("TR|Ἐν ἀρχῇ"));
        assertEquals("KJV|In the beginning was the Word, and the Word was with God, and the Word was God.|", row(texts, 1));

        more(tab, "Export");
        assertTrue(selected() instanceof ExportPreviewTab);
        String export = html(selected().getContent().findViewById(R.id.idTabHtmlContent));
        assertTrue(export.contains("Jn&nbsp;1,1") && export.contains("3x") && export.contains("λόγος"));
        // Export opened its preview as the selected tab, so the concordance is reselected before
        // the second export.
        activity.tabs.select(tab);
        more(tab, "Export with verse texts");
        // The export with verse texts fills in asynchronously, so the test waits for the KJV text
        // to appear in the preview HTML.
        runUntil(() -> selected() instanceof ExportPreviewTab && selected().getContent() != null
                && html(selected().getContent().findViewById(R.id.idTabHtmlContent)).contains("KJV<br />In the beginning"), 20000);
    }

    @Test
    public void exegeticalStudy() throws Exception {
        installModules(ALL);
        startApp();
        tapDrawer(33);
        ExegeticalStudyTab tab = (ExegeticalStudyTab) selected();
        // The study's first content tab is the text tab that shows each selected Bible's verse.
        ExegeticalStudyTextTab text = (ExegeticalStudyTextTab) tab.getNDLContent().getTabs().getData(0).content;
        runUntil(text::isTasksEmpty, 20000);
        assertTrue(studyVerse(text, "TR").getText().toString().endsWith("ἐκεῖνος ἐξηγήσατο."));
        assertTrue(studyVerse(text, "KJV").getText().toString().startsWith("No man hath seen God"));
        // a paragraph's first word is shown without its mark and still found
        long wordCursors = openCursors("ExegeticalStudyTextTab.onWordClick");
        tapWord(studyVerse(text, "TR"), "Θεὸν");
        // The tapped word reaches the search field without accents and in lower case.
        assertEquals("θεον", tab.getNDLBrowser().getSearchedText());
        assertEquals(wordCursors, openCursors("ExegeticalStudyTextTab.onWordClick"));

        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelect).performClick();
        idle();
        pickPassage("Jn", "1", "1");
        runUntil(text::isTasksEmpty, 20000);
        assertTrue(studyVerse(text, "KJV").getText().toString().startsWith("In the beginning was the Word"));
        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelectNext).performClick();
        runUntil(text::isTasksEmpty, 20000);
        assertEquals("The same was in the beginning with God.", studyVerse(text, "KJV").getText().toString());
        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelectPrev).performClick();
        runUntil(text::isTasksEmpty, 20000);
        // a finger swiping left from the bar's free top edge, through the parent, shows the next verse
        swipeLeft(text.getContent(), text.getContent().getWidth() - 10, 1);
        runUntil(text::isTasksEmpty, 20000);
        assertEquals("The same was in the beginning with God.", studyVerse(text, "KJV").getText().toString());
        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelectPrev).performClick();
        runUntil(text::isTasksEmpty, 20000);
        tapWord(studyVerse(text, "TR"), "λόγος,");
        // A second tapped word is appended to the existing search text, separated by a space.
        assertEquals("θεον λογος", tab.getNDLBrowser().getSearchedText());

        // the browser searches the Bible picked in the text tab's book menu
        text.getContent().findViewById(R.id.idTabExegeticalStudySelectBooks).performClick();
        idle();
        // Picking TR makes it the Bible that the study's browser searches.
        tapRow(dialogList(R.id.idModulesMenuList), "TR");
        runUntil(text::isTasksEmpty, 20000);
        // dragging a Bible above another in that menu shows their verses in the new order
        text.getContent().findViewById(R.id.idTabExegeticalStudySelectBooks).performClick();
        idle();
        ListView bibles = dialogList(R.id.idModulesMenuList);
        assertEquals("KJV|TR|", verseTitles(text));
        // Dragging the second row onto the first swaps the two Bibles, and the verse blocks follow
        // that order.
        drag(bibles, 1, 0);
        runUntil(text::isTasksEmpty, 20000);
        assertEquals("TR|KJV|", verseTitles(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runUntil(text::isTasksEmpty, 20000);
        search(tab, "pros");
        assertEquals(2, results(tab).getAdapter().getCount());
        // The second result is the chapter's next verse, and tapping it moves the text tab there,
        // as the KJV verse below shows.
        assertTrue(row(results(tab), 1).startsWith("Jn 1,2|1|"));
        results(tab).performItemClick(null, 1, 1);
        runUntil(text::isTasksEmpty, 20000);
        assertEquals("The same was in the beginning with God.", studyVerse(text, "KJV").getText().toString());
        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelectPrev).performClick();
        runUntil(text::isTasksEmpty, 20000);

        more(tab, "Translation");
        TabBase translation = subTab(tab);
        translation.getContent().findViewById(R.id.idTabPassageTranslationDetailSelectLexicons).performClick();
        idle();
        tapRow(dialogList(R.id.idModulesMenuList), "GSL");
        ListView words = translation.getContent().findViewById(R.id.idTabPassageTranslationDetailList);
        // The first verse yields 17 word rows once the GSL lexicon is picked; row 4 holds λόγος
        // with its gloss.
        runUntil(() -> words.getAdapter().getCount() == 17, 20000);
        assertTrue(row(words, 4).startsWith("λόγος|word, saying, speech;"));
        // the lexicon picked again, then the next verse before its words come: the progress stays
        // until all words of the next verse are in, and only they are listed
        translation.getContent().findViewById(R.id.idTabPassageTranslationDetailSelectLexicons).performClick();
        idle();
        ListView lexiconRows = dialogList(R.id.idModulesMenuList);
        // Finds the GSL row with the same whole-cell match as tapRow but clicks without idling, so
        // the lexicon reload and the next-verse press overlap.
        int gsl = 0;
        while (!("|" + row(lexiconRows, gsl)).contains("|GSL|")) gsl++;
        lexiconRows.performItemClick(null, gsl, gsl);
        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelectNext).performClick();
        // A short real sleep lets the background load start before the main looper is driven by
        // hand.
        Thread.sleep(100);
        View progress = translation.getContent().findViewById(R.id.idTabPassageTranslationDetailVerseProgress);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time for as long as the progress view is shown, up to 20
        // s real time, so the row count is read the moment progress ends.
        for (long end = System.currentTimeMillis() + 20000; progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; )
            if (!looper.isIdle()) looper.runOneTask();
        // Exactly 7 rows means only the next verse's words were listed, not a mix with the earlier
        // verse's 17.
        assertEquals(7, words.getAdapter().getCount());
        runUntil(text::isTasksEmpty, 20000);
        text.getContent().findViewById(R.id.idTabExegeticalStudyPassageSelectPrev).performClick();
        runUntil(() -> words.getAdapter().getCount() == 17, 20000);

        more(tab, "Lexicons");
        TabBase lexicons = subTab(tab);
        runUntil(lexicons::isTasksEmpty, 20000);
        assertTrue(text(lexicons.getContent()).startsWith("εν|GSL|in|αρχη|GSL|beginning|"));

        more(tab, "Context");
        ExegeticalStudyContextTab context = (ExegeticalStudyContextTab) subTab(tab);
        // The context chapter loads asynchronously, so the test waits until the WebView has
        // received any data.
        runUntil(() -> shadowOf((WebView) context.getContent().findViewById(R.id.idTabBibleReaderBookContent)).getLastLoadDataWithBaseURL() != null, 20000);
        String chapter = html(context.getContent().findViewById(R.id.idTabBibleReaderBookContent));
        assertTrue(chapter.contains("id=\"idSelectedVerse\">1<") && chapter.contains("κατέλαβεν.") && chapter.contains("ἐξηγήσατο."));

        more(tab, "Context analysis");
        TabBase analysis = subTab(tab);
        ListView occurrences = analysis.getContent().findViewById(R.id.idTabExegeticalstudyContextAnalysisList);
        // both analyses open with the words of the shown passage
        runUntil(analysis::isTasksEmpty, 20000);
        // The analysis starts on the shown verse, and choosing the whole chapter still gives 17
        // distinct words, now with their chapter references and counts.
        assertEquals(17, occurrences.getAdapter().getCount());
        analysis.getContent().findViewById(R.id.idTabExegeticalstudyContextAnalysisPassageSelect).performClick();
        idle();
        pickPassage("Jn", "1", null);
        runUntil(analysis::isTasksEmpty, 20000);
        assertEquals(17, occurrences.getAdapter().getCount());
        assertEquals("εν|Jn 1,1; Jn 1,2; Jn 1,4; Jn 1,5|4x|", row(occurrences, 0));
        // another Bible picked in the study while the analysis runs analyses that Bible's words
        text.getContent().findViewById(R.id.idTabExegeticalStudySelectBooks).performClick();
        idle();
        // The Bible menu is opened first and its list passed in, so KJV can be picked while the
        // restarted analysis runs.
        pickWhileRunning(analysis, R.id.idTabExegeticalstudyContextAnalysisPassageSelect, dialogList(R.id.idModulesMenuList), "KJV");
        assertTrue(row(occurrences, 0).startsWith("in|"));
        // every cursor of the analyses is closed, that of the stopped one too
        assertEquals(0, openCursors("ExegeticalStudyContextAnalysisTab$WordsSearchTask.doInBackground"));
        text.getContent().findViewById(R.id.idTabExegeticalStudySelectBooks).performClick();
        idle();
        // Restoring TR so the later tools work on the Greek text again.
        tapRow(dialogList(R.id.idModulesMenuList), "TR");
        runUntil(() -> analysis.isTasksEmpty() && text.isTasksEmpty(), 20000);

        more(tab, "Words");
        TabBase frequencies = subTab(tab);
        ListView counts = frequencies.getContent().findViewById(R.id.idTabExegeticalstudyWordsList);
        runUntil(frequencies::isTasksEmpty, 20000);
        // On the single verse the most frequent word appears 4 times; over the whole chapter the
        // same word reaches 15.
        assertEquals("ο|4x|", row(counts, 0));
        frequencies.getContent().findViewById(R.id.idTabExegeticalstudyWordsPassageSelect).performClick();
        idle();
        pickPassage("Jn", "1", null);
        runUntil(frequencies::isTasksEmpty, 20000);
        assertEquals("ο|15x|", row(counts, 0));
        // another Bible picked while the words are counted has its words counted
        frequencies.getContent().findViewById(R.id.idTabExegeticalstudyWordsBookSelect).performClick();
        idle();
        // Like the context analysis, picking KJV while counting runs restarts the count on the
        // English text.
        pickWhileRunning(frequencies, R.id.idTabExegeticalstudyWordsPassageSelect, dialogList(R.id.idModulesMenuList), "KJV");
        assertTrue(row(counts, 0).startsWith("the|"));

        more(tab, "Notes");
        View notesTab = subTab(tab).getContent();
        notesTab.findViewById(R.id.idTabExegeticalstudyNotesActionsNew).performClick();
        idle();
        ((EditText) notesTab.findViewById(R.id.idTabNotesDetailTitle)).setText("Word");
        ((EditText) notesTab.findViewById(R.id.idTabNotesDetailNotes)).setText("logos");
        notesTab.findViewById(R.id.idTabNotesDetailPassageSelector).performClick();
        idle();
        Dialog range = ShadowDialog.getLatestDialog();
        // The From grid takes book and chapter only, while the To grid goes down to verse 5,
        // giving a range of chapter 1 through verse 5.
        tapGrid(range.findViewById(R.id.idPassageSelectorPassagesGridFrom), "Jn");
        tapGrid(range.findViewById(R.id.idPassageSelectorPassagesGridFrom), "1");
        tapGrid(range.findViewById(R.id.idPassageSelectorPassagesGridTo), "Jn");
        tapGrid(range.findViewById(R.id.idPassageSelectorPassagesGridTo), "1");
        tapGrid(range.findViewById(R.id.idPassageSelectorPassagesGridTo), "5");
        ((AlertDialog) range).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        notesTab.findViewById(R.id.idTabNotesDetailSave).performClick();
        ListView notes = notesTab.findViewById(R.id.idTabExegeticalstudyNotesList);
        runUntil(() -> notes.getAdapter().getCount() == 1, 20000);
        assertTrue(row(notes, 0).startsWith("Word|"));
        android.database.Cursor c = Config.dbData.getItems("versenotes");
        // The saved note's from and to columns must hold the values for the picked range.
        assertEquals(43001000, c.getInt(c.getColumnIndexOrThrow("from")));
        assertEquals(43001005, c.getInt(c.getColumnIndexOrThrow("to")));
        c.close();
        // searching again while the notes are listed lists each note once
        notesTab.findViewById(R.id.idTabExegeticalstudyNotesActionsFilterButton).performClick();
        notesTab.findViewById(R.id.idTabExegeticalstudyNotesActionsFilterButton).performClick();
        java.util.concurrent.atomic.AtomicBoolean listed = new java.util.concurrent.atomic.AtomicBoolean();
        // The serial executor runs tasks in the order queued, so this marker runs only after work
        // queued on it earlier, and once it flags the listings on that executor are done.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> listed.set(true));
        runUntil(listed::get, 20000);
        idle();
        // One row means the overlapping listings did not add the note twice.
        assertEquals(1, notes.getAdapter().getCount());
        notes.performItemClick(null, 0, 0);
        idle();
        ((EditText) notesTab.findViewById(R.id.idTabNotesDetailNotes)).setText("logos, the Word");
        notesTab.findViewById(R.id.idTabNotesDetailSave).performClick();
        // Editing and saving the same note replaces it rather than adding a second row.
        runUntil(() -> notes.getAdapter().getCount() == 1 && row(notes, 0).endsWith("|logos, the Word|"), 20000);
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.idTabNotesRowDelete).performClick();
        assertEquals(0, notes.getAdapter().getCount());
        // Deleting the only note leaves the table empty, for which getItems gives null.
        assertEquals(null, Config.dbData.getItems("versenotes"));

        more(tab, "Wiki");
        View wiki = subTab(tab).getContent();
        ((EditText) wiki.findViewById(R.id.idTabExegeticalWikiSearchbarPhrase)).setText("Logos");
        wiki.findViewById(R.id.idTabExegeticalWikiSearchbarPhraseButton).performClick();
        // The wiki search builds a search URL from the typed phrase and loads it in the tab's
        // WebView.
        assertEquals("https://en.wikipedia.org/wiki/Special:Search?search=Logos",
                shadowOf((WebView) wiki.findViewById(R.id.idTabExegeticalWikiWebview)).getLastLoadedUrl());
    }

    /**
     * Native graphics give real text measurement, and the qualifiers set a 400 by 700 dp screen
     * for the width check at the end.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h700dp")
    public void passageTranslation() throws Exception {
        // no Greek lexicon: the Greek Bible listed first finds none
        installModules("tr", "kjv", "wlc", "hbstrong");
        startApp();
        tapDrawer(34);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first Bible listed is Greek and no Greek lexicon is installed, so opening the
        // translator first asks whether to download one.
        assertTrue(text(question.getWindow().getDecorView()).startsWith("No lexicon|No lexicon is installed. Do you want to download one?|"));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(selected() instanceof ModuleDownloadTab);

        tapDrawer(34);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PassageTranslationTab tab = (PassageTranslationTab) selected();
        // Moving the concordance selector to its second Bible makes the lexicon selector switch to
        // the Hebrew sample lexicon.
        tab.getNDLBrowser().getConcordancesSelector().setPosition(1);
        idle();
        assertEquals("Hebrew Strong's Lexicon (sample)", tab.getNDLBrowser().getLexiconsSelector().getSelectedItem().title);
        tab.getContent().findViewById(R.id.idNDLBrowserAdvancedOptionsRowSelect).performClick();
        idle();
        pickPassage("Gen", "1", null);
        // The passage selector writes the chosen passage into the search field, which is why
        // search is called with null.
        assertEquals("Genesis 1", tab.getNDLBrowser().getSearchedText());
        search(tab, null);
        ListView verses = results(tab);
        assertEquals(3, verses.getAdapter().getCount());
        // Each result row is one verse of the chapter with its word count.
        assertEquals("Genesis 1,1|8 words|", row(verses, 0));
        verses.performItemClick(null, 0, 0);
        idle();
        ListView words = subTab(tab).getContent().findViewById(R.id.idTabPassageTranslationDetailList);
        runUntil(() -> words.getAdapter().getCount() == 8, 20000);
        assertTrue(row(words, 2).startsWith("אֱלֹהִים|God; gods, divine beings|"));
        // The verse-end mark is listed as a word of its own with its gloss.
        assertTrue(row(words, 7).startsWith("׃|sof pasuq|"));
        // at 400dp, where the detail takes half the screen, each label and value has its room
        idle();
        View wordRow = words.getChildAt(2);
        for (int id : new int[] {R.id.idTabPassageTranslationDetailTableBase, R.id.idTabPassageTranslationDetailTableStrongs, R.id.idTabPassageTranslationDetailTableTransliteration, R.id.idTabPassageTranslationDetailTableOccurrences}) {
            ViewGroup line = (ViewGroup) wordRow.findViewById(id).getParent();
            for (int i = 0; i < line.getChildCount(); i++) {
                TextView t = (TextView) line.getChildAt(i);
                // The text drawn by the view's paint must fit its width minus the compound
                // paddings, meaning no label or value is clipped.
                assertTrue(t.getText().toString(), t.getPaint().measureText(t.getText().toString()) <= t.getWidth() - t.getCompoundPaddingLeft() - t.getCompoundPaddingRight());
            }
        }
    }

    @Test
    public void lexicon() throws Exception {
        installModules(ALL);
        startApp();
        // German as translation language is what later makes the detail show "› DE" and the
        // translation prefixed "[de]".
        activity.config.setSetting("settTranslationLanguage", "de");
        tapRow(activity.findViewById(R.id.idModuleListList), "Greek Strong's Lexicon (sample)");
        LexiconTab tab = (LexiconTab) selected();
        ListView list = results(tab);
        // The lexicon first lists a page of 20 entries; selecting the last one loads the next
        // page, bringing the list to 36.
        runUntil(() -> list.getAdapter().getCount() == 20 && !tab.getNDLBrowser().isSearching, 20000);
        list.setSelection(19);
        idle();
        runUntil(() -> list.getAdapter().getCount() == 36, 20000);

        for (String phrase : new String[] {"λογος", "logos", "word", "3056"}) {
            search(tab, phrase);
            assertEquals(phrase, 1, list.getAdapter().getCount());
            assertTrue(phrase, row(list, 0).startsWith("λόγος|G3056|330x|"));
        }
        // With exact phrase on, the fragment "log" matches nothing; turned off, the same fragment
        // finds λόγος.
        search(tab, "log");
        assertEquals(0, list.getAdapter().getCount());
        exactPhrase(tab).setChecked(false);
        search(tab, "log");
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        idle();
        LexiconDetailTab detail = (LexiconDetailTab) subTab(tab);
        View v = detail.getContent();
        assertTrue(text(v).startsWith("λόγος|word, saying, speech; account, reason; the Word|Translate| › DE|Occurrences|330x|Strong|G3056|"));
        WebView origin = v.findViewById(R.id.idLexiconDetailOriginValue);
        assertTrue(html(origin).contains("from <a href=\"app://lexicon/λεγω\">λεγω</a>"));
        assertTrue(shadowOf(origin).getWebViewClient().shouldOverrideUrlLoading(origin, "app://lexicon/λεγω"));
        idle();
        tapRow(dialogList(R.id.idContextMenuItems), "Search the form λεγω in a lexicon");
        // The lemma search opens a new lexicon tab on GSL, which searches straight away and shows
        // the match's detail.
        tapRow(dialogList(R.id.idModulesMenuList), "GSL");
        LexiconTab linked = (LexiconTab) selected();
        runUntil(() -> !linked.getNDLBrowser().isSearching, 20000);
        assertTrue(text(subTab(linked).getContent()).startsWith("λέγω|to say, speak, tell|"));

        // The original lexicon tab is reselected so its detail buttons can be used.
        activity.tabs.select(tab);
        TextView from = v.findViewById(R.id.idLexiconDetailFrom);
        v.findViewById(R.id.idLexiconDetailNext).performClick();
        // Next and previous step through the lexicon's entries in its own order, here from λόγος
        // to μονογενής and back.
        runUntil(() -> from.getText().toString().equals("μονογενής"), 20000);
        v.findViewById(R.id.idLexiconDetailPrev).performClick();
        runUntil(() -> from.getText().toString().equals("λόγος"), 20000);

        v.findViewById(R.id.idLexiconDetailTranslate).performClick();
        TextView to = v.findViewById(R.id.idLexiconDetailTo);
        // The translation fills in asynchronously, prefixed with the target language code.
        runUntil(() -> to.getText().toString().equals("[de] word, saying, speech; account, reason; the Word"), 20000);
    }

    @Test
    public void lexiconsSearch() throws Exception {
        installModules(ALL);
        startApp();
        // This drawer entry opens a search across all installed lexicons, with each result row
        // prefixed by its lexicon.
        tapDrawer(58);
        LexiconsTab tab = (LexiconsTab) selected();
        search(tab, "God");
        ListView list = results(tab);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("GSL|θεός|G2316|1343x|God; a god|", row(list, 0));
        assertEquals("HSL|אֱלֹהִים|H430|2606x|God; gods, divine beings|", row(list, 1));
        assertEquals("Showing 2 results", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.tabs.getSelected().subtitle.endsWith("(2x)"));
        list.performItemClick(null, 1, 1);
        idle();
        // Tapping the Hebrew row opens its entry in the tab's detail.
        assertTrue(text(subTab(tab).getContent()).startsWith("אֱלֹהִים|God; gods, divine beings|"));
    }

    @Test
    public void wordOptions() throws Exception {
        installModules(ALL);
        startApp();
        // from a Hebrew word of the concordance detail, the passage translator opens on that Bible
        tapDrawer(32);
        tapRow(dialogList(R.id.idModulesMenuList), "WLC");
        ConcordanceTab concordance = (ConcordanceTab) selected();
        search(concordance, "430");
        // with the other Bible of its testament turned off, no text loads and none is awaited
        activity.config.setSetting("settConcordanceUseBookkjv", false);
        results(concordance).performItemClick(null, 0, 0);
        idle();
        assertEquals(View.GONE, subTab(concordance).getContent().findViewById(R.id.idTabConcordanceDetailProgress).getVisibility());
        subTab(concordance).getContent().findViewById(R.id.idTabConcordanceDetailWord).performClick();
        idle();
        // The word menu offers the passage translator on the word's own verse.
        tapRow(dialogList(R.id.idContextMenuItems), "Translate the passage Genesis 1,1");
        PassageTranslationTab translator = (PassageTranslationTab) selected();
        // The translator opens on the Bible the word came from, not on its default first Bible.
        assertEquals("Westminster Leningrad Codex (sample)", translator.getNDLBrowser().getConcordancesSelector().getSelectedItem().title);
        search(translator, null);
        assertEquals("Genesis 1,1|8 words|", row(results(translator), 0));

        // from a Greek word of the study's text, with word options in place of "add to search"
        activity.config.setSetting("settExegeticalstudyWordPopup", true);
        tapDrawer(33);
        ExegeticalStudyTab study = (ExegeticalStudyTab) selected();
        ExegeticalStudyTextTab text = (ExegeticalStudyTextTab) study.getNDLContent().getTabs().getData(0).content;
        runUntil(text::isTasksEmpty, 20000);
        // Each entry holds a menu title, the module to pick and the text the opened tab must
        // search, with one result expected.
        String[][] options = {
            {"Search Strong's G1565 in a lexicon", "GSL", "1565"},
            {"Search the form εκεινος in a lexicon", "GSL", "εκεινος"},
            {"Search the lemma εκεινος in a lexicon", "GSL", "εκεινος"},
            {"Search the transliteration ekeinos in a lexicon", "GSL", "ekeinos"},
            {"Search Strong's G1565 in a concordance", "TR", "1565"},
            {"Search the transliteration ekeinos in a concordance", "TR", "ekeinos"},
        };
        for (String[] option : options) {
            tapWord(studyVerse(text, "TR"), "ἐκεῖνος");
            tapRow(dialogList(R.id.idContextMenuItems), option[0]);
            tapRow(dialogList(R.id.idModulesMenuList), option[1]);
            NDLWindow window = (NDLWindow) selected();
            assertEquals(option[0], option[1], activity.tabs.getSelected().title);
            // A concordance opened this way only fills in its search field, while a lexicon
            // searches at once, so only the concordance is searched explicitly.
            if (window instanceof ConcordanceTab) search(window, null);
            runUntil(() -> !window.getNDLBrowser().isSearching, 20000);
            assertEquals(option[0], option[2], window.getNDLBrowser().getSearchedText());
            assertEquals(option[0], 1, results(window).getAdapter().getCount());
            // Going back to the study before the next tap, since the loop opened a new tab each
            // time.
            activity.tabs.select(study);
        }
        tapWord(studyVerse(text, "TR"), "ἐκεῖνος");
        tapRow(dialogList(R.id.idContextMenuItems), "Morphology");
        // Morphology and word information open dialogs whose title and first line name the tapped
        // word.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Morphology of ἐκεῖνος|Pronoun nom."));
        tapWord(studyVerse(text, "TR"), "ἐκεῖνος");
        tapRow(dialogList(R.id.idContextMenuItems), "Word information");
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Word ἐκεῖνος|Word: ἐκεῖνος"));
        tapWord(studyVerse(text, "TR"), "ἐκεῖνος");
        tapRow(dialogList(R.id.idContextMenuItems), "Show John 1,18 in the Bible reader");
        assertTrue(selected() instanceof BibleAloneTab);
        // The Bible reader opens on the word's verse in the Bible the word came from.
        assertEquals("TR", activity.tabs.getSelected().title);

        // a lexicon word has no passage: its menu leaves the Bible reader out
        Module gsl = activity.modules.getItemByIdentifier("grstrong");
        // A Word built straight from the lexicon's data table stands for a lexicon entry, which
        // has no verse of its own.
        Cursor entry = gsl.db.getItems("data");
        new WordOptions(gsl).show(new Word(entry, gsl), true, true, true, true, true);
        entry.close();
        ListView menu = dialogList(R.id.idContextMenuItems);
        // No menu row may mention the Bible reader, since the entry has no passage to show.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) assertFalse(row(menu, i).contains("Bible reader"));
    }
}
