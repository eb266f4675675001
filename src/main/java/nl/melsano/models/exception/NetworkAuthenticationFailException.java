/*
 * Empty checked exception; callers can tell it apart only by its class.
 */
package nl.melsano.models.exception;

public class NetworkAuthenticationFailException extends Exception
{
}
