package base.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a text resource of key=value lines (the value runs to the end of the line). Lines without
 * '=' are skipped, so "#KEY=1" is a comment. utf8 decodes the file as UTF-8, otherwise as Latin-1.
 */
public final class ResourceReader
{
	private Hashtable values = new Hashtable();

	public ResourceReader( String file, boolean utf8 ) throws IOException
	{
		InputStream is = getClass().getResourceAsStream( file );
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		for (int n = is.read( buf ); n > 0; n = is.read( buf ))
			bos.write( buf, 0, n );
		is.close();
		byte[] data = bos.toByteArray();
		String text = utf8 ? new String( data, "UTF-8" ) : new String( data, "ISO-8859-1" );
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf( '\n', start );
			if (end == -1)
				end = text.length();
			String line = text.substring( start, end );
			if (line.endsWith( "\r" ))
				line = line.substring( 0, line.length() - 1 );
			int eq = line.indexOf( '=' );
			if (eq > 0)
				values.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ) );
			start = end + 1;
		}
	}

	public int readInt( String key, int def )
	{
		String value = readString( key );
		return value == null ? def : Integer.parseInt( value.trim() );
	}

	public String readString( String key )
	{
		return (String) values.get( key );
	}
}
