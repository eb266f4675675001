package nl.melsano.models.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of items
 */
public final class WorkfoldersUpdateEvent {

    /**
     * Size property
     */
    public int size;

    /**
     * Entries property
     */
    public List<String> entries = new ArrayList<>();

}
