/*
 * Checks single words through the platform spell checker and passes results to native code.
 * getSuggestionsForWord switches the session's locale when the language code changes, then asks
 * the session for suggestions. The answer arrives asynchronously in onGetSentenceSuggestions,
 * which forwards the suggestions and an out-of-dictionary flag to the native object held in
 * mNativePtr. With no session, an empty result is sent at once.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.os.Build;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OMSpellChecker implements SpellCheckerSession.SpellCheckerSessionListener {

	private TextServicesManager mTextServicesManager;
	private SpellCheckerSession mSpellCheckerSession;
	private Locale mCurrentLocale;
	/**
	 * Passed back unchanged to nativeOnGetSuggestions with every result.
	 */
	private long mNativePtr;
	
	@Override
	public void onGetSuggestions(SuggestionsInfo[] results) {
	}

	@Override
	public void onGetSentenceSuggestions(
			SentenceSuggestionsInfo[] results) {
		List<String> result = new ArrayList<String>();
		boolean not_in_dictionary = false;
		// Only the first suggestion info of the first sentence is read, matching the single
		// TextInfo sent per request.
		if (results.length > 0) {
			SentenceSuggestionsInfo sentenceSuggestionInfo = results[0];
			if (sentenceSuggestionInfo.getSuggestionsCount() > 0) {
				SuggestionsInfo suggestionInfo = sentenceSuggestionInfo.getSuggestionsInfoAt(0);
				not_in_dictionary = ((suggestionInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) == 0);
				// Suggestions are forwarded only for a word not in the dictionary that also has
				// recommended suggestions; an empty results array yields an empty list and false.
				if (not_in_dictionary && (suggestionInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS) != 0) {
					int numSuggestions = suggestionInfo.getSuggestionsCount();
					for (int i = 0; i < numSuggestions; i++) {
						result.add(suggestionInfo.getSuggestionAt(i));
					}
				}
			}
		}
		nativeOnGetSuggestions(mNativePtr, result.toArray(new String[0]), not_in_dictionary);
	}
	
	private boolean isSessionActive() {
		return mSpellCheckerSession != null;
	}
	
	private void restartSession() {
		endSession();
		mTextServicesManager = (TextServicesManager) OMApplication.getApplicationContext().getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
		// newSpellCheckerSession returns null when no spell checker is available, which leaves
		// isSessionActive false.
		mSpellCheckerSession = mTextServicesManager.newSpellCheckerSession(null, mCurrentLocale, this, false /* referToSpellCheckerLanguageSettings */);		
	}
	
	private void setLocale(Locale locale) {	
		mCurrentLocale = locale;		
		restartSession();
	}
	private void setNativePtr(long ptr) {
		mNativePtr = ptr;
	}
	private native void nativeOnGetSuggestions(long nativePointer, String[] result, boolean not_in_dictionary);

	public void endSession() {
		if (mSpellCheckerSession != null) {
			mSpellCheckerSession.close();
			mSpellCheckerSession = null;
		}
	}
	public String[] getAvailableLanguages() {
		String[] localeList;
		try {
			// With no session this call throws, and the catch returns an empty array.
			SpellCheckerInfo spellCheckerInfo = mSpellCheckerSession.getSpellChecker();
			int count = spellCheckerInfo.getSubtypeCount();
			localeList = new String[count];
			for(int i = 0; i < count; ++i){
				localeList[i] = spellCheckerInfo.getSubtypeAt(i).getLocale();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			localeList = new String[0]; // Return empty array.
		}
		return localeList;
	}
	public void getSuggestionsForWord(String word, String languageCode, int maxSuggestions) {
		// A null languageCode never equals the current language, so it restarts the session with
		// the default locale on every call.
		if (mCurrentLocale == null || !mCurrentLocale.getLanguage().equals(languageCode)) {
			Locale locale = null;
			if (languageCode == null) {
				locale = Locale.getDefault();
			}
			else {
				locale = new Locale(languageCode);
			}
			setLocale(locale);
		}
		if (!isSessionActive()) {
			onGetSentenceSuggestions(new SentenceSuggestionsInfo[0]); // Return empty result.
		}
		else {
			TextInfo textInfo = new TextInfo(word);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mSpellCheckerSession.getSentenceSuggestions(new TextInfo[]{textInfo}, maxSuggestions);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Before Jelly Bean only single-word suggestions are requested, and their results
				// arrive through onGetSuggestions.
				mSpellCheckerSession.getSuggestions(textInfo, maxSuggestions);
			}
		}
	}
}
