/*
 * Opens a mail composer for the native runtime and reports back when it returns. showEmail fills
 * an ACTION_SEND intent and starts it through OMNativeUtil.startIntentWithResultHandler, which
 * registers this object before starting the activity, so that onIntentResult can later tell the
 * native side the composer closed.
 */
package com.jalsator.runtime;

import android.content.Intent;
import android.util.Log;

public class OMMailSender implements OMNativeUtil.IntentResultHandler {
    @SuppressWarnings("unused")
    private long mNativePtr = 0;

    
    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnMailFinish(long nativePtr, int result);
    
    void showEmail(final String subject, final String[] tos, final String[] ccs, final String[] bcs, final String body, final boolean isPlainText)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // isPlainText picks text/plain, otherwise text/html; the body goes in EXTRA_TEXT either
        // way.
        if (isPlainText) {
            intent.setType("text/plain");
        } else {
            intent.setType("text/html");
        }

        // Each null argument leaves its extra out of the intent.
        if(tos != null)
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
        if(ccs != null)
            intent.putExtra(android.content.Intent.EXTRA_CC, ccs);
        if(bcs != null)
            intent.putExtra(android.content.Intent.EXTRA_BCC, bcs);
        
        if(subject != null)
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        OMNativeUtil.startIntentWithResultHandler(
                OMActivityLifecycleHandler.getActivity(),
                this,
                intent,
                1);
    }
    
    void addAttachment()
    {
        Log.w("jalsator", "OMMailSender.addAttachment NYI, ignoring");
    }

    @Override
    public void onIntentResult(int requestCode, int resultCode, Intent data)
    {
        // The request and result codes are ignored: the native side always gets 0, whether the
        // mail was sent or cancelled.
        nativeOnMailFinish(mNativePtr, 0);
    }
}
