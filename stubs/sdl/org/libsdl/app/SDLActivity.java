/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app), which no registry serves: the members
 * that this app calls, written from its callers. SDL's natives live in the game library libmain.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    protected static SDLSurface mSurface;
    protected static boolean mBrokenLibraries;

    // The native libraries to load, in order.
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    public void loadLibraries() {
        mBrokenLibraries = false;
        try {
            for (String library : getLibraries()) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("SDL", "A library could not be loaded", e);
            mBrokenLibraries = true;
        }
    }

    // Loads the libraries, then puts the game's surface into the layout and shows it.
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mLayout = null;
        mSurface = null;
        loadLibraries();
        if (mBrokenLibraries) return;
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    public static native void onNativeTouch(int device, int finger, int action, float x, float y,
            float pressure);
}
