/*
 * Opens the device's SMS/MMS composer with optional recipients and body, and tells the native
 * runtime when it returns, always with result 0, whatever the result code.
 */
package com.jalsator.runtime;

import android.content.Intent;

/*
 * This class interacts with the android messaging apps to send SMS/MMS.
 */
public class OMMessageSender implements OMNativeUtil.IntentResultHandler {
    @SuppressWarnings("unused")
    private long mNativePtr = 0;
    
    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnMessageFinish(long nativePtr, int result);
    
    void showSMS(final String body, final String[] recipients) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");

        if (recipients != null) {
            // Each recipient is followed by a ';', so {"a", "b"} gives "a;b;", and an empty array
            // still adds an empty address extra.
            StringBuffer builder = new StringBuffer();
            for (String t: recipients) {
                builder.append(t).append(";");
            }
            intent.putExtra("address", builder.toString());
        }
        
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        
        // Request code 1 is passed, but onIntentResult does not check it.
        OMNativeUtil.startIntentWithResultHandler(
                OMActivityLifecycleHandler.getActivity(),
                this,
                intent,
                1);
    }

    @Override
    public void onIntentResult(int requestCode, int resultCode, Intent data)
    {
        nativeOnMessageFinish(mNativePtr, 0);
    }
}
