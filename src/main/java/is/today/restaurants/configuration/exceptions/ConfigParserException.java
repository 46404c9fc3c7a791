/*
 * Checked exception that carries only a wrapped cause, for configuration parsing failures.
 */
package is.today.restaurants.configuration.exceptions;

public class ConfigParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable cause)
	{
		super(cause);
	}
}
