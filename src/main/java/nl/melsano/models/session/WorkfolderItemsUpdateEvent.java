package nl.melsano.models.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Object holding a version number, a list of keys and a map of values
 */
public final class WorkfolderItemsUpdateEvent {

    /**
     * Version number property
     */
    public int version;

    /**
     * Keys property
     */
    public List<String> keys = new ArrayList<>();

    /**
     * Values property
     */
    public HashMap<String, Integer> values = new HashMap<>();

}
