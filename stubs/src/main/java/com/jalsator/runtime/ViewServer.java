package com.jalsator.runtime;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ViewServer, the in-app server that the SDK's Hierarchy Viewer tool reads. The tool
 * is not rebuilt: this keeps the one instance of the process, the windows added (removed ones
 * gone) and the focused one, and serves nothing.
 */
public class ViewServer {
    private static ViewServer sServer;

    private final List<View> mWindows = new ArrayList<View>();
    private View mFocusedWindow;

    private ViewServer() {
    }

    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        mWindows.add(activity.getWindow().getDecorView());
    }

    public void removeWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        mWindows.remove(window);
        if (mFocusedWindow == window) {
            mFocusedWindow = null;
        }
    }

    public void setFocusedWindow(Activity activity) {
        mFocusedWindow = activity.getWindow().getDecorView();
    }
}
