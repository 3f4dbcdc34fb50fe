package com.lorrerel.med_ghayti;

/** Last step of AndromoApplication.onCreate. */
final class AppServices {
    private AppServices() {
    }

    static void start(AndromoApplication application) {
        // No service runs from the start: each screen starts and binds the services it uses.
    }
}
