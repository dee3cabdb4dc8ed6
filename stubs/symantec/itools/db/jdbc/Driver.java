/*
 * Stand-in for the dbANYWHERE JDBC driver, which cannot be had here. Loading the class registers
 * it with DriverManager; it accepts jdbc:dbaw://HOST:PORT/NAME URLs and hands each connection on
 * to H2 as jdbc:h2:tcp://HOST:PORT/NAME;NON_KEYWORDS=OFFSET, with the given user and password.
 * NON_KEYWORDS=OFFSET lets GISTable's Offset column be named as it is in RBSControl's SQL.
 */
package symantec.itools.db.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Driver extends org.h2.Driver
{
	private static final String PREFIX = "jdbc:dbaw://";

	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		return super.connect("jdbc:h2:tcp://" + url.substring(PREFIX.length()) + ";NON_KEYWORDS=OFFSET", info);
	}
}
