package com.lorrerel.med_ghayti;

/** Joins the application's parts once it is created. */
final class AppComponents {
    private AppComponents() {
    }

    static void init(AndromoApplication application) {
        // Foreground and background changes reach notifyForegroundChanged.
        AndromoApplication.foregroundListener = AndromoApplication::notifyForegroundChanged;
    }
}
