package com.lorrerel.med_ghayti;

import android.app.Application;

/**
 * Stand-in for the push service's application base class, which can't be had here. It is a plain
 * Application: no push messages are registered for or received.
 */
public class AirBopApplication extends Application {
}
