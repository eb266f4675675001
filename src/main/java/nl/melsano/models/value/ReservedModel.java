/*
 * Empty final class that declares no fields, methods or constructors.
 */
package nl.melsano.models.value;

public final class ReservedModel
{
}
