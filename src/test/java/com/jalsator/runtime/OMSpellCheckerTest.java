/*
 * Checks how OMSpellChecker turns spell-check answers into native calls. Each answer, or a request
 * made without a session, ends in one nativeOnGetSuggestions call carrying the handle, the
 * suggestions and whether the word was flagged. Answers are fed straight into the session
 * callback.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMSpellCheckerTest {
    private OMSpellChecker mChecker;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        mChecker = new OMSpellChecker();
        // 91 is the native handle, the first argument of each recorded call.
        NativeRuntime.attach(mChecker, 91);
    }

    /** The session's answer for one word. */
    private void answer(int attributes, String... suggestions) {
        // Wraps one word's result in a sentence result at offset 0, length 4, and delivers it the
        // way the session callback receives it.
        final SuggestionsInfo word = new SuggestionsInfo(attributes, suggestions);
        mChecker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[] {
            new SentenceSuggestionsInfo(new SuggestionsInfo[] { word }, new int[] { 0 }, new int[] { 4 }) });
    }

    @Test
    public void withoutASessionThereAreNoSuggestions() {
        // With no session the request is answered at once, with no suggestions and false.
        mChecker.getSuggestionsForWord("helo", "en", 3);
        assertArrayEquals(new Object[] { 91L, new String[0], false }, NativeRuntime.calls("nativeOnGetSuggestions").get(0));
    }

    @Test
    public void onlyMisspeltWordsWithRecommendationsGetSuggestions() {
        answer(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO | SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, "hello", "help");
        // A word found in the dictionary yields no suggestions, although this answer lists one.
        answer(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, "unused");

        assertArrayEquals(new Object[] { 91L, new String[] { "hello", "help" }, true }, NativeRuntime.calls("nativeOnGetSuggestions").get(0));
        assertArrayEquals(new Object[] { 91L, new String[0], false }, NativeRuntime.calls("nativeOnGetSuggestions").get(1));
        assertEquals(2, NativeRuntime.calls("nativeOnGetSuggestions").size());
    }
}
