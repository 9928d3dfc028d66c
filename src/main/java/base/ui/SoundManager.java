package base.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Loads one Player per file name and plays them by index. Modes AUTO, MANUAL and STREAM start
 * sounds from a background thread; PRIORITY and PREFETCH start them on the calling thread.
 */
public final class SoundManager
	implements Runnable, PlayerListener
{

	public static int MODE_AUTO		= 0;
	public static int MODE_MANUAL	= 1;
	public static int MODE_STREAM	= 2;
	public static int MODE_PRIORITY	= 3;
	public static int MODE_PREFETCH	= 4;
	/**
	 *	Sound mode in which this SoundManager will use.
	 */
	private static int mode = MODE_AUTO;
	/**
	 *	Allow a new sound to interrupt the one that is running.
	 */
	private static boolean locked = false;
	/**
	 *	Need to start the next sound.
	 */
	private boolean needsPlay = false;
	/**
	 *	The Players this SoundManager will handle.
	 */
	public Player[] players;
	/**
	 *	The Player currently in use.
	 */
	private Player currentPlayer,
		/**
		 *	The next Player to be played this SoundManager will handle.
		 */
		nextPlayer;
	/**
	 *	The number of iterations this sound will be repeated.
	 */
	private int loopCount = 1;
	/**
	 *	Synchronization thread to play the sounds.
	 *	Only used for modes AUTO, MANUAL and STREAM.
	 */
	private Thread thread;
	/**
	 *	The state of the thread.
	 */
	private boolean running;

	/**
	 *	The MIDlet this sound is running.
	 */
	private static MIDlet midlet;
	private static Canvas canvas;

	/**
	 *	Enable playing sound
	 */
	public static boolean enabled = false;

	/**
	 *	Enable vibration
	 */
	public static boolean vibrateEnabled = false;
	
	public static boolean prefetchFailed = false;
	
	
	/**
	 *	Constructor.
	 *	@param fileNames filenames of the sounds this
	 *	SoundManager will handle.
	 */
	public SoundManager( String[] fileNames )
	{
		this( null, null, fileNames, MODE_AUTO, false );
	}

	/**
	 *	Constructor.
	 *	@param fileNames filenames of the sounds this
	 *	SoundManager will handle.
	 */
	public SoundManager( MIDlet midlet, Canvas canvas, String[] fileNames )
	{
		this( midlet, canvas, fileNames, MODE_AUTO, false );
	}

	/**
	 *	Constructor.
	 *	@param fileNames filenames of the sounds this SoundManager will handle.
	 *	@param mode sound mode in which this SoundManager will use.
	 */
	public SoundManager( String[] fileNames, int mode, boolean locked )
	{
		this( null, null, fileNames, mode, locked );
	}

	/**
	 *	Constructor (unlocked mode).
	 *	@param fileNames filenames of the sounds this SoundManager will handle.
	 *	@param mode sound mode in which this SoundManager will use.
	 */
	public SoundManager( String[] fileNames, int mode )
	{
		this( null, null, fileNames, mode, false );
	}

	/**
	 *	Constructor.
	 *	@param fileNames filenames of the sounds this SoundManager will handle.
	 *	@param mode sound mode in which this SoundManager will use.
	 *	@param locked allow a new sound to interrupt the one that is running.
	 */
	public SoundManager( MIDlet midlet, Canvas canvas, String[] fileNames, int mode, boolean locked )
	{
		// Initializes variables.
		this.midlet = midlet;
		this.canvas = canvas;

		// mode and locked are static, so the last constructed instance sets them for every
		// instance.
		this.mode = mode;
		// Out-of-range modes fall back to MODE_AUTO.
		if ( this.mode < MODE_AUTO || this.mode > MODE_PREFETCH )
			this.mode = MODE_AUTO;
		this.locked = locked;

		// Create the players.
		players = new Player[fileNames.length];
		for ( int i = 0; i < fileNames.length; i++ )
			players[i] = createPlayer( fileNames[i] );

		// Starts the thread if needed.
		if ( this.mode < MODE_PRIORITY )
		{
			// Initializes the thread.
			this.running = true;
			// The thread is only created for AUTO, MANUAL and STREAM.
			thread = new Thread( this );
			thread.setPriority ( Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 *	Override of the method defined in interface Runnable.
	 */
	public void run()
	{
		while( running )
		{
			// A request refused by startPlayer stays pending, so it is retried about every 10 ms
			// until it starts or releasePlayer clears it. A request for another player, posted
			// while startPlayer ran, stays pending too.
			if ( needsPlay )
			{
				Player player = nextPlayer;
				if ( startPlayer( player ) )
					synchronized ( this )
					{
						if ( nextPlayer == player )
						{
							needsPlay = false;
							nextPlayer = null;
						}
					}
			}

			Thread.yield();
			
			try
			{
				Thread.sleep( 10 );
			}
			catch( InterruptedException ie ) {}
		}
	}

	/**
	 *	Callback method that is called whenever important events happen.
	 */
	public void playerUpdate( Player player, String event, Object eventData )
	{
		// Loops the sound the times needed, depending on the sound mode.
		if ( ( event.equals( PlayerListener.END_OF_MEDIA ) || event.equals( PlayerListener.STOPPED ) ) && ( loopCount == -1 || --loopCount > 0 ) )
			try
			{
				// With loopCount 3 the sound plays three times: the count drops to 2, then 1, then
				// 0, which ends the looping. A loopCount of -1 repeats forever.
				synchronized ( this )
				{
					nextPlayer = player;
					needsPlay = true;
				}
				if ( mode > MODE_STREAM )
					startPlayer( nextPlayer );
			}
			catch (Exception e) {}
	}

	/**
	 *	Creates a new Player and set its main
	 *	attributes: mime type and prefetched status.
	 *	@param fileName the name of the file with this sound.
	 *	@return the created Player.
	 */
	public Player createPlayer( String fileName )
	{
		Player player = null;
		String[]
			types = { "audio/midi",
						"audio/amr",
						"audio/x-wav",
						"audio/mmf" },
			exts = { ".mid",
					 ".amr",
					 ".wav",
					 ".mmf" };

		// Tries different mime types and file name extensions to get the Player.
		for ( int i = 0; player == null && i < types.length; i++ )
			try
			{
				// Extensions are tried in order and the first player created wins. If prefetch or
				// realize then throws, that player is still returned. If no extension works, the
				// result is null.
				player = Manager.createPlayer( getClass().getResourceAsStream( fileName + exts[i] ), types[i] );
				if ( mode == MODE_AUTO || mode == MODE_PREFETCH )
					player.prefetch();

				player.realize();
			}
			catch( Exception e ) {}

		return player;
	}

	/**
	 *	Check if a Player is running.
	 *	@return whether a Player is running.
	 */
	public boolean isPlaying()
	{
		// With an endless loop, a sound counts as playing as long as a current player is set, even
		// between repeats.
		return ( currentPlayer != null ) && ( ( loopCount == -1 ) || ( currentPlayer.getState() == Player.STARTED ) );
	}

	/**
	 *	Starts a Player.
	 *	@param index index of the sound which will be played next.
	 *	@param times number of executions.
	 *	@return the index of the sound that has just been started.
	 */
	public int play( int index, int times )
	{
		// Debug trace of the played sound indices.
		if (prefetchFailed == false) {
			// Keeps the recent indices and is cleared once it passes 30 characters. Recording
			// stops after any prefetch failure.
			if (GameCanvas.debugLog == null)
				GameCanvas.debugLog = "";
			if (GameCanvas.debugLog.length() > 30)
				GameCanvas.debugLog = "";
			
			GameCanvas.debugLog += "" + index + ",";
		}
		
		// Sound is disabled or the Player is not available.
		if ( enabled == false || players[index] == null )
			return -1;

		if ( mode == MODE_MANUAL ) // STREAM mode does this in the startPlayer method...
			releasePlayer();

		// Sets the amount of times the sound will be looped and
		// updates the next Player.
		synchronized ( this )
		{
			loopCount = times;
			nextPlayer = players[index];
			needsPlay = true;
		}

		// Modes without the thread start the Player right away.
		if ( mode > MODE_STREAM ) {
			// Only the non-threaded modes can report a failed start. Threaded modes return the
			// index even if the start is deferred or never happens.
			if (startPlayer(nextPlayer) == false) {
				return -1;
			}
		}

		return index;
	}

	/**
	 *	Starts a Player.
	 *	@param player Player to be started.
	 *	@return whether this Player has been started.
	 */
	private boolean startPlayer( Player player )
	{
		// Don't play the sound if one is running, unless the locked field is true.
		if ( !locked && currentPlayer != null && currentPlayer.getState() == Player.STARTED )
			return false;

		// Prefetches the Player.
		if ( mode == MODE_MANUAL )
		{
			// On failure the player is made current so releasePlayer stops and deallocates it.
			try
			{
				player.prefetch();
			}
			catch( Exception e ) { currentPlayer = player; releasePlayer(); return false; }
		} else {
			if ( mode == MODE_STREAM || mode == MODE_PRIORITY )
			{
				// Stops and predefines the current sound.
				if ( player != currentPlayer ) {
					// The old sound is freed before the new one is prefetched, so at most one
					// player holds resources. The requested loop count outlives that release.
					int loops = loopCount;
					releasePlayer();
					loopCount = loops;
					try
					{
						player.prefetch();
					}
					catch( Exception e ) {
						prefetchFailed = true;
						currentPlayer = player;
						releasePlayer();
						return false;
					}
				} else if ( player.getState() == Player.STARTED )
					try {
						// Replaying the same player rewinds it to the start.
						player.stop();
						player.setMediaTime(0);
					} catch (Exception e) { currentPlayer = player; releasePlayer(); return false; }
			}
		}

		// Starts the Player.
		try {
				// These modes use the player's own loop count. A count of 0 is rejected by
				// setLoopCount, so the start fails and the player is released. MANUAL and STREAM
				// loop through playerUpdate instead, with the listener added only when more than
				// one play is asked for.
				if ( mode != MODE_MANUAL && mode != MODE_STREAM )
					player.setLoopCount( loopCount );
				else
					try { if (loopCount == -1 || loopCount > 1) player.addPlayerListener(this); } catch (Exception e) {}
				player.start();
				currentPlayer = player;
				return true;
		}
		catch ( Exception e ) { currentPlayer = player; releasePlayer(); return false; }
	}

	/**
	 *	Stops and removes the Player that is being used in this SoundManager.
	 */
	public void releasePlayer() 
	{
		// Resets the outstanding play request.
		needsPlay = false;

		// Stops the current Player.
		if ( currentPlayer != null )
		{
			// Resets the loop count...
			loopCount = 1;

			if ( mode == MODE_MANUAL || mode == MODE_STREAM)
				currentPlayer.removePlayerListener(this);

			// loopCount was set to 1 above, so a STOPPED event from this stop does not start a
			// replay.
			if ( currentPlayer.getState() == Player.STARTED )
			{
				try
				{
					currentPlayer.stop();
				}
				catch ( MediaException e ) {}
			}

			// AUTO and PREFETCH keep their players prefetched for reuse.
			if ( mode == MODE_MANUAL || mode == MODE_STREAM || mode == MODE_PRIORITY )
			{
				if ( currentPlayer.getState() == Player.PREFETCHED )
					currentPlayer.deallocate();
			}

			currentPlayer = null;
		}
	}

	/**
	 *	Stops and removes the Players that are being used in this SoundManager.
	 */
	public void dispose()
	{
		// Stops whatever is playing.
		releasePlayer();

		// Disables the thread and waits till it dies.
		running = false;
		// The thread exits at its next check of running. join waits for that, at most about one 10
		// ms sleep.
		for ( int i = 0; i < players.length; i++ )
			if ( players[i] != null )
				players[i].close();
		players = null;
		if ( thread != null )
		{
			try
			{
				thread.join();
			}
			catch( Exception e ) {}
			thread = null;
		}
	}

	/**
	 *	Set the priority of the thread used
	 *	in this sound manager.
	 *	@param priority the priority to be set.
	 */
	public void setPriority( String priority )
	{
		// Checks if the priority is valid.
		int p;
		// Only these exact names are accepted; others are ignored, as is any call when no thread
		// exists.
		if ( priority.equals( "NORM_PRIORITY" ) )
			p = Thread.NORM_PRIORITY;
		else if ( priority.equals( "MIN_PRIORITY" ) )
			p = Thread.MIN_PRIORITY;
		else if ( priority.equals( "MAX_PRIORITY" ) )
			p = Thread.MAX_PRIORITY;
		else
			return;

		if ( thread != null )
			thread.setPriority( p );
	}

	/**
	 *	Vibrates the device if vibration is enabled.
	 *	@param duration of the vibration.
	 */
	public static void vibrate( int duration )
	{
		if ( !vibrateEnabled )
			return;
		
		// The MIDlet is only set by the constructors that take one; without it vibration is
		// skipped.
		if (midlet == null)
			return;
		try
		{
			Display.getDisplay( midlet ).vibrate( duration );
		}
		catch ( Exception e ) {}
	}
}
