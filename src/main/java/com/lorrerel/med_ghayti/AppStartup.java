package com.lorrerel.med_ghayti;

/** Start-up step run first in AndromoApplication.onCreate. */
final class AppStartup {
    private AppStartup() {
    }

    static void init() {
        // Nothing to set up before the components: the app has no start-up work of its own.
    }
}
