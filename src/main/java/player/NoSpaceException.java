/*
 * Checked exception with no fields of its own, thrown by RtpPlayer.throwNoSpace.
 */
package player;

public class NoSpaceException extends Exception
{
	private static final long	serialVersionUID	= 1L;
}
