/*
 * Starts JUCE's Java support once, when the app process is created.
 */
package com.zalvazo.remote;

import com.rmsl.juce.Java;

public class TouchApp extends android.app.Application
{
    @Override
    public void onCreate ()
    {
        super.onCreate ();
        // Called after super.onCreate, passing this Application as context.
        Java.initialiseJUCE (this);
    }
}
