package nl.melsano.models.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Object holding a count of updated items, a list of keys and a map of values
 */
public final class WorkfolderItemsUpdateEvent {

    /**
     * Updated item count property
     */
    public int count;

    /**
     * Keys property
     */
    public List<String> keys = new ArrayList<>();

    /**
     * Values property
     */
    public HashMap<String, Integer> values = new HashMap<>();

}
