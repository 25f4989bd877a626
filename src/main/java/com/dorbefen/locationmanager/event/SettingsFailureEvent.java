package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings fail their package verification.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String detail;

    /**
     * The title and the detail of the failed verification.
     */
    public SettingsFailureEvent(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }
}
