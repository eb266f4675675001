/*
 * Generic result holder pairing returned data with a message and an exception.
 */
package nl.melsano.models;

public final class Response2<T> {

    public T data;
    public String message;
    public Exception error;
}
