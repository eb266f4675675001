/*
 * Mutable wrapper around one public string, set at construction and changeable afterwards.
 */
package nl.melsano.models.value;

public final class ValueHolder
{
	public String value;

	public ValueHolder(String value)
	{
		this.value = value;
	}
}
