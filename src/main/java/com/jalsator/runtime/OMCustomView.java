/*
 * Hosts a hidden, focusable child view that the system input method treats as a text editor, so
 * that native code owns the text. showSoftInput builds a fresh PseudoEditorView with the requested
 * input type, IME options and selection, focuses it, and asks InputMethodManager to show the
 * keyboard. The InputConnection that view creates sends edits and text queries to static native
 * functions, and keyboard show/hide results come back through a ResultReceiver that reposts them
 * to the main thread. updateSelection and restartInput reach the IME only while an editor view
 * exists, and hideSoftInput tears that view down. All four public methods throw unless they are
 * called on the main thread's looper.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

// Provides soft keyboard input through InputMethodManager and forwards
// the InputConnection calls to native code.
public class OMCustomView extends FrameLayout
{
    /**
     * This is null before the first showSoftInput and after hideSoftInput, and the other methods
     * check for null before using it.
     */
    private PseudoEditorView mEditorView;
    /**
     * Copied into EditorInfo whenever the IME creates a connection; showSoftInput and
     * updateSelection keep it current.
     */
    private int mInitialSelStart;
    private int mInitialSelEnd;

    /**
     * The ResultReceiver is created without a Handler, so results arrive on whatever thread
     * delivers them; the native callback is therefore reposted to the main thread.
     */
    private ResultReceiver mResultReceiver = new ResultReceiver(null) {
        @Override protected void onReceiveResult(final int resultCode, Bundle resultData) {
            OMApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onInputConnectionKeyboardShowHideResult(resultCode);
                }
            });
        }
    };

    public OMCustomView(Context context) {
        super(context);
    }

    /**
     * Debug switch for LogKeyboard; while it is false, no keyboard trace is written to the log.
     */
    private static boolean LOG_ENABLED = false;

    private void LogKeyboard(String logMsg) {
        if (LOG_ENABLED) {
            android.util.Log.i("jalsator", logMsg);
        }
    }

    // Functions that are called in response to calls on an InputConnection.
    private static native boolean onInputConnectionCommitText(String text, int newCursorPosition);
    private static native boolean onInputConnectionDeleteSurroundingText(int beforeLength, int
            afterLength);
    private static native boolean onInputConnectionFinishComposing();
    /**
     * Applies delta to the native batch nesting level and returns the new level; endBatchEdit
     * treats a result above zero as still being inside a batch.
     */
    private static native int onInputConnectionChangeBatchNestingLevel(int delta, boolean
            assumeZeroInitially, OMCustomView view);
    private static native int onInputConnectionGetCursorCapsMode(int reqModes);
    private static native String onInputConnectionGetSelectedText(int unusedFlag);
    private static native String onInputConnectionGetTextAfterCursor(int length, int unusedFlag);
    private static native String onInputConnectionGetTextBeforeCursor(int length, int unusedFlag);
    private static native boolean onInputConnectionPerformEditorAction(int actionCode);
    private static native boolean onInputConnectionSetComposingRegion(int start, int end);
    private static native boolean onInputConnectionSetComposingText(String text, int newCursorPosition);
    private static native boolean onInputConnectionSetSelection(int start, int end);
    private static native void onInputConnectionKeyboardShowHideResult(int resultCode);

    class PseudoEditorView extends View {
        private int mImeOptions;
        private int mType;

        public PseudoEditorView(Context context) {
            super(context);

            // Without this, you won't be able to request soft keyboard input.
            setFocusableInTouchMode(true);
        }

        /**
         * The framework calls this when the view takes input focus; filling EditorInfo from the
         * stored type, options and the outer view's selection lets the IME start in matching
         * state.
         */
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = mType;
            outAttrs.imeOptions = mImeOptions;
            outAttrs.initialSelStart = mInitialSelStart;
            outAttrs.initialSelEnd = mInitialSelEnd;

            // BaseInputConnection is created with fullEditor set to false; methods not overridden
            // below keep the base behaviour, while commits, deletions, composing, selection,
            // editor actions and text queries go to native code.
            return new BaseInputConnection(this, false) {
                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    LogKeyboard("sendKeyEvent(" + event + ")");
                    return super.sendKeyEvent(event);
                }

                //
                // Getters
                //
                @Override
                public int getCursorCapsMode(int reqModes) {
                    LogKeyboard("getCursorCapsMode(" + reqModes +
                                ")");
                    int value = onInputConnectionGetCursorCapsMode(reqModes);
                    LogKeyboard("return value of getCursorCapsMode: " +
                                value);
                    return value;
                }

                @Override
                public CharSequence getTextBeforeCursor(int length, int flags) {
                    LogKeyboard("getTextBeforeCursor(" + length + ", " + flags + ")");
                    // Native code supplies the text directly, and a null String is passed back to
                    // the IME unchanged.
                    String value = onInputConnectionGetTextBeforeCursor(length, flags);
                    LogKeyboard("return value for getTextBeforeCursor: " + value);
                    return value;
                }

                @Override
                public CharSequence getTextAfterCursor(int length, int flags) {
                    LogKeyboard("getTextAfterCursor(" + length + ", " + flags + ")");
                    String value = onInputConnectionGetTextAfterCursor(length, flags);
                    LogKeyboard("return value for getTextAfterCursor: " + value);
                    return value;
                }

                @Override
                public CharSequence getSelectedText(int flags) {
                    LogKeyboard("getSelectedText(" + flags +")");
                    String value = onInputConnectionGetSelectedText(flags);
                    LogKeyboard("return value for getSelectedText: " + value);
                    return value;
                }

                @Override
                public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                    LogKeyboard("getExtractedText([flags=" + request.flags +
                                ", hintMaxChars=" + request.hintMaxChars +
                                ", hintMaxLines=" + request.hintMaxLines +
                                ", token=" + request.token +
                                "], " + flags + ")");
                    // Extracted-text requests are only logged, and the base implementation answers
                    // them rather than native code.
                    return super.getExtractedText(request, flags);
                }

                //
                // Simple actions
                //
                @Override
                public boolean clearMetaKeyStates(int states) {
                    LogKeyboard("clearMetaKeyStates(" + states + ")");
                    return super.clearMetaKeyStates(states);
                }

                @Override
                public boolean commitCompletion (CompletionInfo text) {
                    LogKeyboard("commitCompletion(label=" + text.getLabel() +
                                ", text=" + text.getText() +
                                ", position=" + text.getPosition() +
                                ", id=" + text.getId() +
                                ")");
                    // No callback to native.
                    return super.commitCompletion(text);
                }

                @Override
                public boolean commitCorrection (CorrectionInfo correctionInfo) {
                    LogKeyboard("commitCorrection(oldText=" + correctionInfo.getOldText() +
                                ", newText=" + correctionInfo.getNewText() +
                                ", offset=" + correctionInfo.getOffset() +
                                ")");
                    return super.commitCorrection(correctionInfo);
                }

                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    LogKeyboard("commitText(" + text + ", " + newCursorPosition + ")");
                    // The CharSequence is flattened to a String because the native function takes
                    // a String; null stays null.
                    return onInputConnectionCommitText(text == null ? null : text.toString(),
                                                       newCursorPosition);
                }

                @Override
                public boolean deleteSurroundingText(int before, int after) {
                    LogKeyboard("deleteSurroundingText(" + before +
                                ", " + after + ")");
                    return onInputConnectionDeleteSurroundingText(before, after);
                }

                @Override
                public boolean finishComposingText() {
                    LogKeyboard("finishComposingText");
                    return onInputConnectionFinishComposing();
                }

                @Override
                public boolean performContextMenuAction(int id) {
                    LogKeyboard("performContextMenuAction(" + id + ")");
                    return super.performContextMenuAction(id);
                }

                @Override
                public boolean performEditorAction (int editorAction) {
                    LogKeyboard("performEditorAction(" + editorAction +
                                ")");
                    return onInputConnectionPerformEditorAction(editorAction);
                }

                @Override
                public boolean setComposingRegion(int start, int end) {
                    LogKeyboard("setComposingRegion(" + start + ", " + end +")");
                    return onInputConnectionSetComposingRegion(start, end);
                }

                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    LogKeyboard("setComposingText(" + text + ", " + newCursorPosition + ")");
                    return onInputConnectionSetComposingText(text == null ? null : text.toString(),
                                                             newCursorPosition);
                }

                @Override
                public boolean setSelection(int start, int end) {
                    LogKeyboard("setSelection(" + start + ", " + end +")");
                    return onInputConnectionSetSelection(start, end);
                }

                @Override
                public boolean beginBatchEdit () {
                    LogKeyboard("beginBatchEdit");
                    // The first call passes assumeZeroInitially as true; the returned level is
                    // ignored and this always reports success.
                    onInputConnectionChangeBatchNestingLevel(1, true, OMCustomView.this);
                    return true;
                }

                @Override
                public boolean endBatchEdit () {
                    LogKeyboard("endBatchEdit");
                    // Returns true while the native nesting level is still positive: begin, begin,
                    // end leaves 1 and returns true, and a second end leaves 0 and returns false.
                    return onInputConnectionChangeBatchNestingLevel(-1, false, OMCustomView.this) > 0;
                }
            };
        }
        public int getImeOptions() {
            return mImeOptions;
        }

        public int getType() {
            return mType;
        }

        public void setImeOptions(int imeOptions) {
            mImeOptions = imeOptions;
        }

        public void setType(int type) {
            mType = type;
        }
    }

    /**
     * Each call discards any previous editor view and creates a new one, so the IME calls
     * onCreateInputConnection again with the new type, options and selection.
     */
    public void showSoftInput(int type, int imeOptions, int selStart, int selEnd) {
        // Comparing loopers enforces main-thread use, because view changes and InputMethodManager
        // calls here must run on the UI thread.
        if (OMApplication.getMainThreadHandler().getLooper() !=
            Looper.myLooper()) {
            throw new IllegalStateException("showSoftInput must be called on the main " +
                                            "thread");
        }

        LogKeyboard("showSoftInput(" + type + ", " + imeOptions + ", " + selStart + ", " + selEnd + ")");

        // These are set before the view is created because onCreateInputConnection reads them once
        // the new view takes focus.
        mInitialSelStart = selStart;
        mInitialSelEnd = selEnd;

        removeAllViews();

        mEditorView = new PseudoEditorView(getContext());
        mEditorView.setType(type);
        mEditorView.setImeOptions(imeOptions);
        addView(mEditorView);
        // The view is focused before showSoftInput because the IME serves the focused view.
        mEditorView.requestFocus();

        InputMethodManager methodManager =
            (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user; the outcome arrives
        // at mResultReceiver.
        methodManager.showSoftInput(mEditorView, InputMethodManager.SHOW_IMPLICIT, mResultReceiver);
    }

    public void hideSoftInput() {
        if (OMApplication.getMainThreadHandler().getLooper() !=
            Looper.myLooper()) {
            throw new IllegalStateException("hideSoftInput must be called on the main " +
                                            "thread");
        }

        LogKeyboard("hideSoftInput()");

        // The window token comes from the editor view, so the hide request is skipped when no view
        // exists; the field is cleared in either case.
        if (mEditorView != null) {
            InputMethodManager methodManager =
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            methodManager.hideSoftInputFromWindow(mEditorView.getWindowToken(),
                                                  InputMethodManager.HIDE_IMPLICIT_ONLY,
                                                  mResultReceiver);
        }
        mEditorView = null;

        // Removing the child drops the view that the IME connection was created for.
        removeAllViews();
    }

    //
    // State updates
    //

    public void updateSelection(int selStart, int selEnd, int candidatesStart, int candidatesEnd) {
        if (OMApplication.getMainThreadHandler().getLooper() !=
            Looper.myLooper()) {
            throw new IllegalStateException("updateSelection must be called on the main " +
                                            "thread");
        }

        LogKeyboard("updateSelection(" + selStart + "," +
                    selEnd + "," + candidatesStart + "," + candidatesEnd + ")");

        // Remember the selection so the next editor starts from it.
        mInitialSelStart = selStart;
        mInitialSelEnd = selEnd;

        // Without an editor view the IME has nothing to update, and the stored selection is
        // applied at the next showSoftInput.
        if (null != mEditorView) {
            LogKeyboard("updateSelection actually is working");
            InputMethodManager methodManager =
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            methodManager.updateSelection(mEditorView,
                                          selStart, selEnd, candidatesStart, candidatesEnd);
        }
    }

    public void restartInput() {
        if (OMApplication.getMainThreadHandler().getLooper() !=
            Looper.myLooper()) {
            throw new IllegalStateException("restartInput must be called on the main " +
                                            "thread");
        }

        LogKeyboard("restartInput()");

        if (null != mEditorView) {
            InputMethodManager methodManager =
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Makes the IME drop its connection and call onCreateInputConnection again, which
            // picks up the stored selection, type and options.
            methodManager.restartInput(mEditorView);
        }
    }
}
