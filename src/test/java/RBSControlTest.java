/*
 * The jobs of RBSControl as PluginHost joins it, against H2's TCP server on localhost with
 * schema.sql. The connection is static, so every window shares one database; each window's own
 * polling thread does the polling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test works on its own window row and host, picked by UserID, so tests can run in any order
 * against the one shared database.
 */
public class RBSControlTest
{
	private static Connection db;
	private static PluginHost refused, flat, jump, globe, test, shut;

	@BeforeClass
	public static void start() throws Exception
	{
		Server server = Server.createTcpServer("-tcpPort", "0").start();
		// The in-memory database lives only while a connection holds it open, so this static
		// connection keeps "rbs" alive for the hosts reaching it over TCP; NON_KEYWORDS=OFFSET
		// lets schema.sql use a column named Offset.
		db = DriverManager.getConnection("jdbc:h2:mem:rbs;NON_KEYWORDS=OFFSET", "sa", "sa");
		RunScript.execute(db, new InputStreamReader(RBSControlTest.class.getResourceAsStream("/schema.sql")));
		// One window row each for UserIDs 1 to 5; the refused host's UserID 6 has no row.
		update("INSERT INTO Windows (UserID) VALUES (1), (2), (3), (4), (5)");
		// The flat map's corner is latitude 51, longitude -1 (see
		// flatConversionIsRelativeToCorner), and its eye is 51.5, -0.5, 1000 m with yaw, pitch and
		// roll 10, 20, 30.
		update("INSERT INTO TDBTable VALUES (1, 51, -1, 52, 0, 51.5, -0.5, 1000, 10, 20, 30)");
		update("INSERT INTO RouterTable VALUES (1, 1)");
		String name = "localhost:" + server.getPort() + "/mem:rbs";
		refused = new PluginHost();
		// The wrong password makes the connection fail, so this host never reports completion.
		refused.Initialise(name, "sa", "wrong", true, 6);
		flat = open(name, false, 1);
		jump = open(name, false, 2);
		globe = open(name, true, 3);
		test = open(name, true, 4);
		shut = open(name, false, 5);
	}

	private static PluginHost open(String name, boolean bIsGlobe, int UserID)
	{
		PluginHost host = new PluginHost();
		host.Initialise(name, "sa", "sa", bIsGlobe, UserID);
		return host;
	}

	private static void update(String sql, Object... values) throws Exception
	{
		try (PreparedStatement statement = db.prepareStatement(sql))
		{
			// JDBC parameters count from 1, so value i binds to placeholder i + 1.
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.executeUpdate();
		}
	}

	private static double[] row(String columns, int UserID) throws Exception
	{
		try (PreparedStatement statement = db.prepareStatement("SELECT " + columns + " FROM Windows WHERE UserID = ?"))
		{
			statement.setInt(1, UserID);
			ResultSet result_set = statement.executeQuery();
			// No row gives null rather than an empty array, which shutDownRemovesWindowRow checks
			// for.
			if (!result_set.next())
				return null;
			// Gives one slot for each selected column, in the order the columns are named.
			double[] values = new double[result_set.getMetaData().getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = result_set.getDouble(i + 1);
			return values;
		}
	}

	private interface Check
	{
		boolean done() throws Exception;
	}

	private static void await(Check check) throws Exception
	{
		// Five seconds in all, checked every 50 ms; a check that passes on its first try returns
		// at once without sleeping.
		long end = System.currentTimeMillis() + 5000;
		while (!check.done())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static void awaitFlagCleared(String flag, int UserID) throws Exception
	{
		// A flag reads as 0 once the window's poll has cleared it, which shows the poll has
		// handled the request.
		await(() -> row(flag, UserID)[0] == 0);
	}

	/**
	 * Waits for the flat window's poll to write its camera over a marker, so that the next poll is
	 * about a second away.
	 */
	private static void awaitCameraWritten(int UserID) throws Exception
	{
		// -999 is not a valid latitude, so any value the poll writes differs from it.
		update("UPDATE Windows SET Eyept1Lat = ? WHERE UserID = ?", -999, UserID);
		await(() -> row("Eyept1Lat", UserID)[0] != -999);
	}

	private static void assertCameraAt(PluginHost host, double lat, double lon, double hgt, double delta)
	{
		double[] xyz = new double[3];
		// The expected position comes from the host's own conversion, so the same check serves
		// flat and globe hosts.
		host.LLHtoXYZ(lat, lon, hgt, xyz);
		float[] camera = new float[6];
		host.GetCamera(camera);
		// Only the position slots 0 to 2 are compared; orientation is left to the callers.
		for (int i = 0; i < 3; i++)
			assertEquals(xyz[i], camera[i], delta);
	}

	private static void awaitCameraAt(PluginHost host, double lat, double lon, double hgt) throws Exception
	{
		await(() -> {
			try
			{
				assertCameraAt(host, lat, lon, hgt, 1e-4);
				return true;
			}
			catch (AssertionError e)
			{
				// A failed assertion becomes false, so await keeps retrying while a pan is still
				// moving the camera.
				return false;
			}
		});
	}

	@Test
	public void initialiseFlatSetsCameraFromCornerAndSignalsComplete()
	{
		float[] camera = new float[6];
		flat.GetCamera(camera);
		// Half a degree of longitude east of the corner at latitude 51: 0.5 × 111320 × cos 51° ≈
		// 35028 m.
		assertEquals(35028, camera[0], 1);
		assertEquals(1000, camera[1], 0.01);
		// Half a degree of latitude north of the corner: 0.5 × 111320 ≈ 55660 m.
		assertEquals(55660, camera[2], 1);
		assertEquals(10, camera[3], 0);
		assertEquals(20, camera[4], 0);
		assertEquals(30, camera[5], 0);
		assertTrue(flat.bInitComplete);
	}

	@Test
	public void failedConnectSignalsNothingAndIsTriedAgain()
	{
		assertFalse(refused.bInitComplete);
		// The globe host connected with the right password, so only the wrong password keeps
		// refused from completing.
		assertTrue(globe.bInitComplete);
	}

	@Test
	public void pollWithUpdateGISInsertsUpdatesAndRemoves() throws Exception
	{
		update("INSERT INTO GISTable VALUES (1, TRUE, FALSE, 10, 2, 'area', 0, 1.5, 51.5, -0.5, 100, 1, 2, 3, 4, 5, 'red', 0.5, 'm')");
		update("INSERT INTO GISTable VALUES (2, TRUE, FALSE, 11, 1, 'track', 0, 0, 51, -1, 0, 0, 0, 0, 0, 0, 'blue', 0, '')");
		// Both vertices belong to GIS row 1, giving area six point values, three per vertex.
		update("INSERT INTO VertTable VALUES (1, 1, 51, -1, 0), (2, 1, 52, 0, 0)");
		update("UPDATE Windows SET UpdateGIS = TRUE WHERE UserID = ?", 1);
		awaitFlagCleared("UpdateGIS", 1);
		// Objects are keyed by the index column (10 and 11), not by the row's first column.
		PluginHost.GCCS area = flat.Objects.get(10);
		assertEquals(2, area.Representation);
		assertEquals(35028, area.Data[0], 1);
		assertEquals(100, area.Data[1], 0.01);
		assertEquals(55660, area.Data[2], 1);
		assertEquals(5, area.Data[7], 0);
		assertEquals("red", area.Colour);
		assertEquals(6, area.Points.length);
		// The first vertex is the corner itself, so it maps to 0.
		assertEquals(0, area.Points[0], 1e-3);
		// The second vertex, at latitude 52, lies one degree north of the corner, so its slot 5 is
		// ≈ 111322 m.
		assertEquals(111322, area.Points[5], 1);
		assertEquals(1, flat.Objects.get(11).Points.length);

		// With AddGIS now false, the changed height reaches the existing object through an update,
		// not a new insert.
		update("UPDATE GISTable SET AddGIS = FALSE, PosHt = 200 WHERE Index = ?", 1);
		update("UPDATE GISTable SET RemoveGIS = TRUE WHERE Index = ?", 2);
		update("UPDATE Windows SET UpdateGIS = TRUE WHERE UserID = ?", 1);
		awaitFlagCleared("UpdateGIS", 1);
		assertEquals(200, flat.Objects.get(10).Data[1], 0.01);
		assertFalse(flat.Objects.containsKey(11));
	}

	@Test
	public void pollWithUpdateEyePointJumpsOnFlatMap() throws Exception
	{
		awaitCameraWritten(2);
		update("UPDATE Windows SET Eyept1Lat = 1, Eyept1Long = 2, Eyept1Ht = 500, Eyept1Yaw = 5, Eyept1Pitch = 6, Eyept1Roll = 7, UpdateEyePoint = TRUE WHERE UserID = ?", 2);
		awaitFlagCleared("UpdateEyePoint", 2);
		assertCameraAt(jump, 1, 2, 500, 0.1);
		float[] camera = new float[6];
		jump.GetCamera(camera);
		// Roll is checked on its own, since assertCameraAt compares position only.
		assertEquals(7, camera[5], 0);
	}

	@Test
	public void pollWithUpdateEyePointPansOnGlobe() throws Exception
	{
		update("UPDATE Windows SET Eyept1Lat = 10, Eyept1Long = 20, Eyept1Ht = 1000, Eyept1Yaw = 90, Eyept1Pitch = 0, Eyept1Roll = 0, UpdateEyePoint = TRUE WHERE UserID = ?", 3);
		awaitFlagCleared("UpdateEyePoint", 3);
		// The pan runs over several frames, so this waits for the camera to settle at the target.
		awaitCameraAt(globe, 10, 20, 1000);
		// The last frame holds the target orientation, a yaw of 90 degrees.
		assertEquals(0, globe.CameraMat[0], 1e-4);
		assertEquals(-1, globe.CameraMat[2], 1e-4);
	}

	@Test
	public void pollWithNoFlagWritesFlatCamera() throws Exception
	{
		awaitCameraWritten(1);
		// Window 1 has no pending flag, so its row gets the camera it started with, converted back
		// to latitude, longitude and height.
		double[] eye = row("Eyept1Lat, Eyept1Long, Eyept1Ht, Eyept1Yaw, Eyept1Pitch, Eyept1Roll", 1);
		assertEquals(51.5, eye[0], 0.01);
		assertEquals(-0.5, eye[1], 0.01);
		assertEquals(1000, eye[2], 0.01);
		assertEquals(10, eye[3], 0);
		assertEquals(20, eye[4], 0);
		assertEquals(30, eye[5], 0);
	}

	@Test
	public void shutDownRemovesWindowRow() throws Exception
	{
		shut.ShutDown();
		// ShutDown deletes the window's row, so the query finds nothing.
		assertEquals(null, row("UserID", 5));
	}

	@Test
	public void testPansToFixedPose() throws Exception
	{
		test.Test();
		awaitCameraAt(test, 33.352943f, -114.545450f, 5079565.0f);
	}

	@Test
	public void globeConversionRoundTripsAndHandlesPoles()
	{
		double[][] points = { { 30, 45, 1000 }, { -45, 135, 0 }, { 60, -135, 20000 } };
		double[] xyz = new double[3];
		float[] LLH = new float[3];
		for (double[] p : points)
		{
			globe.LLHtoXYZ(p[0], p[1], p[2], xyz);
			globe.XYZToLLH((float)xyz[0], (float)xyz[1], (float)xyz[2], LLH);
			assertEquals(p[0], LLH[0], 1e-4);
			assertEquals(p[1], LLH[1], 1e-4);
			assertEquals(p[2], LLH[2], 2);
		}
		// Points on the y axis test the poles: positive y gives latitude 90, negative y gives
		// latitude -90.
		globe.XYZToLLH(0, 2, 0, LLH);
		assertEquals(90, LLH[0], 0);
		assertEquals(RBSControl.REarth, LLH[2], 1);
		globe.XYZToLLH(0, -1, 0, LLH);
		assertEquals(-90, LLH[0], 0);
		assertEquals(0, LLH[2], 1);
	}

	@Test
	public void flatConversionIsRelativeToCorner()
	{
		double[] xyz = new double[3];
		flat.LLHtoXYZ(51, -1, 300, xyz);
		// The corner maps to the origin, with the height carried unchanged on y.
		assertEquals(0, xyz[0], 1e-6);
		assertEquals(300, xyz[1], 0);
		assertEquals(0, xyz[2], 1e-6);
		flat.LLHtoXYZ(51, -0.5, 0, xyz);
		float[] LLH = new float[3];
		flat.XYZToLLH((float)xyz[0], (float)xyz[1], (float)xyz[2], LLH);
		assertEquals(51, LLH[0], 1e-4);
		assertEquals(-0.5, LLH[1], 1e-4);
		// The height is checked exactly, since 0 went in as the height.
		assertEquals(0, LLH[2], 0);
	}
}
