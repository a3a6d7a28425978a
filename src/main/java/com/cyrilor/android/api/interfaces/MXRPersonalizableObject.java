/*
 * Adds a fan/ban status to API objects that also serve as autocomplete entries; it starts at NONE
 * and changes only through setStatus.
 */
package com.cyrilor.android.api.interfaces;

import com.cyrilor.android.api.models.MXRApiObject;

/**
 * An API object the user can fan or ban (artists, tracks).
 */
public abstract class MXRPersonalizableObject extends MXRApiObject implements IMXRAutocompleteObject {

    public enum Status {FAN, BAN, NONE}

    private Status status = Status.NONE;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
