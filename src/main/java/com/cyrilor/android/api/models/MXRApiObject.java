/*
 * Base for API models, with equality by id.
 */
package com.cyrilor.android.api.models;

public abstract class MXRApiObject {
    public long id;

    public boolean equals(Object obj) {
		// Equal only when the runtime classes match exactly and the ids are the same.
		return obj != null && obj.getClass() == getClass() && id == ((MXRApiObject)obj).id;
    }
}
