/*
 * Exposes one fixed Date constant built from an epoch-milliseconds literal.
 */
package nl.melsano;

import java.util.Date;

public final class BuildDate {
    public static final Date buildDate = new Date(1579008073811L);
}
