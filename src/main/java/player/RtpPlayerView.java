/*
 * A GLSurfaceView that adds only a context constructor; its renderer is always set by the player.
 */
package player;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface the player draws decoded video on, through the RtpPlayer renderer that the player
 * sets on it.
 */
public class RtpPlayerView extends GLSurfaceView {

	public RtpPlayerView(Context context) {
		super(context);
	}
}
