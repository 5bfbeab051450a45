/*
 * Checked exception with no fields of its own, thrown by RtpPlayer.throwInvalidAddress.
 */
package player;

public class PlayerSettingException extends Exception
{
	private static final long	serialVersionUID	= 1L;
}
