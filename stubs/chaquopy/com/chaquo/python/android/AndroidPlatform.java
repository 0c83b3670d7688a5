// Stand-in for Chaquopy's AndroidPlatform, for running on this machine: Chaquopy is not served by any
// registry, and here the Python modules run in /usr/bin/python3 (see Python.java), so the context is unused.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform implements Python.Platform {
    public AndroidPlatform(Context context) {
    }
}
