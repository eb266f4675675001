/*
 * A labelled row of seven hour values, one per day.
 */
package nl.melsano.models;

public final class DayHours {

    public String label;

    public double[] hours;

    public DayHours(String name) {
        this.label = name;
        // Every slot starts at zero, so a new row reports isZero until a value is set.
        this.hours = new double[7];
        for(int i = 0; i < 7; i++) {
            this.hours[i] = 0;
        }
    }

    public final boolean isZero() {
        for (int i = 0; i < hours.length; i++) {
            if (hours[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the same answer as isZero, but as a boxed Boolean.
     */
    public final Boolean isZeroObject() {
        for (double item : hours) {
            if (item != 0) {
                return false;
            }
        }
        return true;
    }
}
