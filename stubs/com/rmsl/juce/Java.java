// Stand-in for JUCE's Java bridge, written from its caller (TouchApp). It loads the stand-in for the
// app's native half (stubs/juce_jni.c); JUCE's own native start is not rebuilt.
package com.rmsl.juce;

import android.content.Context;

public class Java
{
    static
    {
        System.loadLibrary ("juce_jni");
    }

    public static void initialiseJUCE (Context appContext)
    {
    }
}
