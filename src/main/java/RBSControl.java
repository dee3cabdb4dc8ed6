/*
 * Bridges a browser plugin's native scene to a database shared with other windows, each window
 * keyed by a user ID. Initialise opens one JDBC connection held in static fields and shared by
 * every instance. In flat mode it reads the map's south-west corner and start camera, then starts
 * a polling thread and signals InitComplete. Each poll reads this window's flags in the Windows
 * table, pushes GISTable rows to the native display and applies eye-point changes, clearing each
 * flag afterwards. Positions move between latitude, longitude and height and scene coordinates,
 * either on a sphere scaled by Earth's radius or on a flat projection from the south-west corner.
 */
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import netscape.plugin.Plugin;

public class RBSControl extends Plugin
{
	/**
	 * Static, so Initialise tries to connect only until a connect succeeds; bConnected becomes
	 * true then, and later instances share that connection.
	 */
	private static boolean bConnected = false;
	private static Connection connection;
	/**
	 * Keys this window's row in Windows; 0 means the driver or connection was not obtained, and
	 * ShutDown then skips the delete.
	 */
	private int UserID;
	private String UserName;
	private boolean bIsGlobe;
	private PollDataThread pdt;
	/**
	 * Origin of the flat projection, taken from the first TDBTable row for this window; stays 0 in
	 * globe mode or when no row is found.
	 */
	private double SWLat, SWLon;

	/**
	 * Earth radius in metres; globe coordinates are in units of this radius.
	 */
	static double REarth = 6378100.0;

	public native void InsertGCCS(int globe, int index, int representation, String fileName, int tFollow, float Offset, float[] Data, String colour, float transparency, String metaData, int pointCount, float[] points);
	public native void RemoveGCCS(int index);
	public native void UpdateGCCS(int globe, int index, float[] data, String colour, float transparency, String metaData, float[] points);
	public native void SetGCCSFlags(int flags);

	public native void InsertGIS(int index, String colour, String metaData, float[] data, String name, float[] points);
	public native void RemoveGIS(int index);
	public native void UpdateGIS(int index, float[] data);
	public native void SetGISFlags(int flags);

	public native void InsertTDB(int index, String colour, String metaData, float[] data, String name, float[] points);
	public native void RemoveTDB(int index);
	public native void UpdateTDB(int index, float[] data);

	/**
	 * Takes x, y, z then yaw, pitch, roll, as Initialise fills it; SetCameraMat takes nine
	 * orientation entries followed by the position.
	 */
	public native void SetCamera(float[] camera);
	public native void SetCameraMat(float[] cameraMatrix);
	public native void GetCamera(float[] camera);

	public native void InitComplete();

	public void Initialise(String DBName, String UserName, String Password, boolean bIsGlobe, int UserID)
	{
		this.UserID = UserID;
		this.bIsGlobe = bIsGlobe;
		SWLat = 0;
		SWLon = 0;
		System.out.println("Initialising, User ID = " + UserID);
// Get a connection to the database, first time we get called.
		if (!bConnected)
		{
			try
			{
				// Loading the driver class by name is what lets DriverManager find a driver for
				// the URL below.
				Class.forName("symantec.itools.db.jdbc.Driver");
			}
			catch (ClassNotFoundException e)
			{
				System.out.println("Unable to find jdbcodbc class!");
				e.printStackTrace();
				this.UserID = 0;
				// Returns before the polling thread is created and before InitComplete is called.
				return;
			}
			try
			{
				Properties p = new Properties();
				p.put ("user", UserName);
				p.put ("password", Password);
// To change the DSN, modify the following
				Driver driver = DriverManager.getDriver("jdbc:dbaw://"+DBName);
				connection = driver.connect("jdbc:dbaw://"+DBName,p);
				bConnected = true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				System.out.println("Unable to access Database!");
				e.printStackTrace();
				// As with a missing driver, returns before the polling thread is created; the next
				// Initialise tries to connect again.
				this.UserID = 0;
				return;
			}
		}

		if (!bIsGlobe)
		{

		String sql = "SELECT TDBTable.BBSWLat, TDBTable.BBSWLong, TDBTable.BBNELat, TDBTable.BBNELong, TDBTable.Eyept1Lat, TDBTable.Eyept1Long, TDBTable.Eyept1Ht, TDBTable.Eyept1Yaw, TDBTable.Eyept1Pitch, TDBTable.Eyept1Roll FROM Windows INNER JOIN (TDBTable INNER JOIN RouterTable ON TDBTable.Index = RouterTable.FileIndex) ON Windows.UserID = RouterTable.WindowIndex WHERE (((Windows.UserID)="+UserID+"))";

		try
			{
			Statement statement = connection.createStatement();
			ResultSet result_set = statement.executeQuery(sql);
			while (result_set.next())
				{
				SWLat = result_set.getFloat(1);
				SWLon = result_set.getFloat(2);
				float lat = result_set.getFloat(5);
				float lon = result_set.getFloat(6);
				float hgt = result_set.getFloat(7);
				double [] xyz = new double[3];
				// SWLat and SWLon are set from this same row first, so the flat conversion uses
				// the right origin.
				LLHtoXYZ(lat,lon,hgt,xyz);
				float Camera[] = new float[6];
				Camera[0] = (float)xyz[0];
				Camera[1] = (float)xyz[1];
				Camera[2] = (float)xyz[2];
				Camera[3] = result_set.getFloat(8); //yaw
				Camera[4] = result_set.getFloat(9); //pitch
				Camera[5] = result_set.getFloat(10); //roll
				SetCamera(Camera);
				// Only the first matching row is used.
				break;
				}
			statement.close();
			}
		catch (SQLException e)
			{
			System.out.println("Select failed!");
			System.out.println(sql);
			e.printStackTrace();
			}
		}
// Start up a thread to poll our database to see if any updates have occurred, for example, updated track data
		pdt = new PollDataThread(this);
		pdt.start();
		InitComplete();
	}

	public void ShutDown()
	{
		// Only sets the stop flag, so a poll already in progress still finishes; there is no
		// polling thread when Initialise returned early.
		if (pdt != null)
			pdt.Stop();
		System.out.println("Shutting Down, user ID = " + UserID);
		if (UserID == 0)
			return;
		String sql = "";
// Remove this window's row from the Windows table
		try
		{
			Statement statement = connection.createStatement();
			sql = "DELETE FROM Windows WHERE UserID = " + UserID;
			statement.executeUpdate(sql);
			connection.commit();
			statement.close();
		}
		catch (SQLException e)
		{
			System.out.println("SQL failed:");
			System.out.println(sql);
			e.printStackTrace();
		}
	}

	// Input lat and long expected in degrees
	public void LLtoXYZ(double Latitude, double Longitude, double[] xyz)
	{
		Latitude *= Math.PI/180;
		Longitude *= Math.PI/180;
		double RLat = Math.cos(Latitude);
		xyz[0] = RLat * Math.sin(Longitude);
		xyz[1] = Math.sin(Latitude);
		xyz[2] = -RLat * Math.cos(Longitude);
	}

	public void LLHtoXYZ(double Latitude, double Longitude, double Height, double[] xyz)
	{

		Latitude *= Math.PI/180;
		Longitude *= Math.PI/180;
		if (bIsGlobe)
		{
			// Height 0 gives radius 1 and a height of one Earth radius gives radius 2.
			double h = (REarth+Height)/REarth;
			xyz[1] = h * Math.sin(Latitude);
			double d = Math.abs(h * Math.cos(Latitude));
			xyz[0] = d * Math.sin(Longitude);
			xyz[2] = -d * Math.cos(Longitude);
		}
		else
		{
			double Lat = SWLat * Math.PI / 180;
			double Lon = SWLon * Math.PI / 180;
			// The projection is centred on the south-west corner; one degree north gives z = 2 *
			// 6378100 * tan(0.5 degrees), about 111322 m, and y is the height in metres.
			xyz[0] = 2 * REarth * Math.tan((Longitude-Lon)/2) * Math.cos(Lat);
			xyz[1] = Height;
			xyz[2] = 2 * REarth * Math.tan((Latitude-Lat)/2);
		}
	}

	public void XYZToLLH(float X, float Y, float Z, float[] LLH)
	{
		if (bIsGlobe)
		{
			// Squared horizontal distance; the square root is taken only when it is not tiny.
			double r = (Z*Z + X*X);
			if (Math.abs(r) > 1e-12)
				r = Math.sqrt(r);
			double Latitude;
			// On the polar axis latitude is taken from the sign of Y alone.
			if (Math.abs(r) < 1e-12)
			{
				if (Y>0)
					Latitude = 90;
				else
					Latitude = -90;
			}
			else
			{
				Latitude = Math.atan(Y/Math.abs(r));
				Latitude *= 180/Math.PI;
			}

			double Longitude;
			if (Math.abs(Z) < 1e-12)
			{
				if (X>0)
					Longitude = 90;
				else
					Longitude = -90;
			}
			else
			{
				// atan covers only half the circle, so 180 is added or subtracted when Z is
				// positive; X = 1, Z = 1 gives -45 plus 180, that is 135, which LLHtoXYZ maps back
				// to positive X and Z.
				Longitude = Math.atan((double)X/-Z);
				Longitude *= 180/Math.PI;
				if (Z > 0)
				{
					if (X > 0)
						Longitude += 180;
					else
						Longitude -= 180;
				}
			}

			double Height = (double)X*X + (double)Y*Y + (double)Z*Z;
			if (Math.abs(Height) > 1e-12)
			{
				Height /= Math.sqrt(Height);
			}
			// Turns the distance from the centre into metres above the surface; a distance of 2
			// gives 6378100.
			Height = REarth * (Height-1);
			LLH[0] = (float)Latitude;
			LLH[1] = (float)Longitude;
			LLH[2] = (float)Height;
		}
		else
		{
			double Latitude = SWLat;
			Latitude += (360/Math.PI)*Math.atan(Z/(2*REarth));
			double Longitude = SWLon;
			// Undoes LLHtoXYZ's projection, which scales by the south-west corner's latitude.
			double R = REarth * Math.cos(SWLat*Math.PI/180);
			if (Math.abs(R) > 1e-12)
				Longitude += (360/Math.PI)*Math.atan(X/(2*R));
			double Height = Y;
			LLH[0] = (float)Latitude;
			LLH[1] = (float)Longitude;
			LLH[2] = (float)Height;
		}
	}

	/**
	 * Called about once a second from the polling thread; if this window has no row, all four
	 * flags stay false and nothing is done.
	 */
	public void PollData()
	{
		System.out.println("Polling...");
		String sql = "";
		boolean UpdateTDB = false;
		boolean UpdateGIS = false;
		boolean UpdateGCCS = false;
		boolean UpdateEyePoint = false;
		try
		{
// Get the update flags
			Statement statement = connection.createStatement();
			sql = "SELECT UpdateGCCS, UpdateTDB, UpdateGIS, UpdateEyePoint FROM Windows WHERE UserID = " + UserID;
			ResultSet result_set = statement.executeQuery(sql);
			if (result_set.next())
			{
				UpdateGCCS = result_set.getBoolean(1);
				UpdateTDB = result_set.getBoolean(2);
				UpdateGIS = result_set.getBoolean(3);
				UpdateEyePoint = result_set.getBoolean(4);
			}
			statement.close();

			if (UpdateGIS)
			{
				double [] xyz = new double[3];
				statement = connection.createStatement();
				// Reads every GISTable row, not only rows for this window; TrackID keys the native
				// object and the final Index column keys its vertices.
				sql = "SELECT AddGIS, RemoveGIS, TrackID, Representation, FileName, TFollow, Offset, PosLat, PosLong, PosHt, PosYaw, PosPitch, PosRoll, Heading, Speed, Color, Transparency, MetaData, Index FROM GISTable";
				result_set = statement.executeQuery(sql);
				while (result_set.next())
				{
					boolean Insert = result_set.getBoolean(1);
					boolean Delete = result_set.getBoolean(2);
					int Index = result_set.getInt(3);
					if (Delete)
					{
						// A removed row skips all further processing, including the vertex lookup.
						RemoveGCCS(Index);
						continue;
					}

					int Representation = result_set.getInt(4);
					String FileName = result_set.getString(5);
					int TFollow = result_set.getInt(6);
					float Offset = result_set.getFloat(7);

					// Slots 0 to 7 take PosLat through Speed; the last two take angles derived
					// from the position.
					float[] Data = new float[10];
					int i;
					for (i=0;i<8;i++)
						Data[i] = result_set.getFloat(8+i);
// Convert position data from Lat, Lon, Height to X,Y,Z
					double lat = Data[0];
					double lon = Data[1];
					double hgt = Data[2];
// The last two slots hold orientation angles derived from the position on the globe
					if (bIsGlobe)
					{
						// Latitude 30, longitude 45 gives -45 and -60.
						Data[8] = (float)-lon;
						Data[9] = (float)(lat-90);
					}
					else
					{
						Data[8] = 0;
						Data[9] = 0;
					}

					// lat and lon were copied before slots 0 to 2 are overwritten with scene
					// coordinates.
					LLHtoXYZ(lat,lon,hgt,xyz);
					Data[0] = (float)xyz[0];
					Data[1] = (float)xyz[1];
					Data[2] = (float)xyz[2];

					String Colour = result_set.getString(16);
					float Transparency = result_set.getFloat(17);
					String MetaData = result_set.getString(18);

					float[] Points = null;
					int n = 0;

					// Vertices are counted by one query and read by a second query into an array
					// of n*3 floats.
					if (Representation == 2 || Representation==3)
					{
						int VIndex = result_set.getInt(19);

						sql = "SELECT Index FROM VertTable WHERE GISTableIndex="+VIndex;
						Statement statement2 = connection.createStatement();
						ResultSet result_set2  = statement2.executeQuery(sql);
						while (result_set2.next())
							n++;
						statement2.close();

						statement2 = connection.createStatement();
						if (n>0)
							Points = new float[n*3];

						sql = "SELECT Lat, Long, Ht FROM VertTable WHERE GISTableIndex="+VIndex;
						result_set2  = statement2.executeQuery(sql);
						i=0;
						while (result_set2.next())
						{
							lat = result_set2.getFloat(1);
							lon = result_set2.getFloat(2);
							hgt = result_set2.getFloat(3);
							if (!bIsGlobe)
							{
								LLHtoXYZ(lat,lon,hgt,xyz);
								Points[i] = (float)xyz[0];
								Points[i+1] = (float)xyz[1];
								Points[i+2] = (float)xyz[2];
							}
							else
							{
								// On the globe only representation 2 is converted; representation
								// 3 passes raw latitude, longitude and height.
								if (Representation == 2) // Imagery Area
								{
									LLHtoXYZ(lat,lon,hgt,xyz);
									Points[i] = (float)xyz[0];
									Points[i+1] = (float)xyz[1];
									Points[i+2] = (float)xyz[2];
								}
								else
								{
									Points[i] = (float)lat;
									Points[i+1] = (float)lon;
									Points[i+2] = (float)hgt;
								}
							}
							i+=3;
						}
						statement2.close();
					}
					
					// With no vertices a one-element array is passed, while the count given to
					// InsertGCCS stays 0.
					if (Points==null)
						Points = new float[1];
					// UpdateGCCS receives neither representation nor file name, so those are fixed
					// when the object is inserted.
					if (Insert)
						InsertGCCS(bIsGlobe?1:0, Index, Representation, FileName, TFollow, Offset, Data, Colour, Transparency, MetaData, n, Points);
					else
						UpdateGCCS(bIsGlobe?1:0, Index, Data, Colour, Transparency, MetaData, Points);
				}

// Set the update flag Windows to false, since we don't need to keep updating anymore
				sql = "UPDATE Windows SET UpdateGIS = FALSE WHERE UserID = " + UserID;
				statement.close();
				statement = connection.createStatement();
				statement.executeUpdate(sql);
				connection.commit();
				statement.close();
			}
			////////////////////////////////////////////////
			// Handle eye point command and query
			////////////////////////////////////////////////
			if (UpdateEyePoint)
			{
				sql = "SELECT Eyept1Lat, Eyept1Long, Eyept1Ht, Eyept1Yaw, Eyept1Pitch, Eyept1Roll FROM Windows WHERE UserID = " + UserID;
				statement = connection.createStatement();
				result_set = statement.executeQuery(sql);
				while (result_set.next())
				{
					// The flat map jumps the camera straight to the stored eye point.
					if (!bIsGlobe)
					{
						float Data[] = new float[6];
						float lat = result_set.getFloat(1);
						float lon = result_set.getFloat(2);
						float hgt = result_set.getFloat(3);
						double [] xyz = new double[3];
						LLHtoXYZ(lat,lon,hgt,xyz);
						for (int i=0;i<3;i++ )
							Data[i] = (float)xyz[i];
						Data[3] = result_set.getFloat(4); //yaw
						Data[4] = result_set.getFloat(5); //pitch
						Data[5] = result_set.getFloat(6); //roll

						SetCamera(Data);
					}
					else
					{
						// The globe pans from the current view instead; the camera's yaw, pitch
						// and roll slots are reversed into PanCameraThread's roll, pitch, yaw
						// order.
						float [] To = new float[6];
						float [] From = new float[6];

// Get current camera parameters;
						float[] Camera= new float[6];
						GetCamera(Camera);

						float [] LLH = new float[3];

						XYZToLLH(Camera[0],Camera[1],Camera[2],LLH);

						From[0] = LLH[0];
						From[1] = LLH[1];
						From[2] = LLH[2];
						From[3] = Camera[5];
						From[4] = Camera[4];
						From[5] = Camera[3];

						To[0] = result_set.getFloat(1); //Lat
						To[1] = result_set.getFloat(2); //Long
						To[2] = result_set.getFloat(3); //Hgt
						To[3] = result_set.getFloat(6); //roll
						To[4] = result_set.getFloat(5); //pitch
						To[5] = result_set.getFloat(4); //yaw

						// The pan runs on its own thread, so this poll returns at once.
						PanCameraThread Pct = new PanCameraThread(this, From,To);
						Pct.start();
					}
					break; // Only allow one set of eyepoint data
				}

// Set UpdateEyePoint to false, since we don't need the flag trigger any more
				sql = "UPDATE Windows SET UpdateEyePoint = FALSE WHERE UserID = " + UserID;
				statement.close();
				statement = connection.createStatement();
				statement.executeUpdate(sql);
				connection.commit();
				statement.close();
			}
			else if (!bIsGlobe)
			{
// Query eye point data
				float[] Camera= new float[6];
				GetCamera(Camera);
				float [] LLH = new float[3];
				XYZToLLH(Camera[0],Camera[1],Camera[2],LLH);
				sql = "UPDATE Windows SET Eyept1Lat="+LLH[0]+", Eyept1Long="+LLH[1]+", Eyept1Ht="+LLH[2]+", Eyept1Yaw="+Camera[3]+", Eyept1Pitch="+Camera[4]+", Eyept1Roll="+Camera[5]+" WHERE UserID = " + UserID;
				statement.close();
				statement = connection.createStatement();
				statement.executeUpdate(sql);
				connection.commit();
				statement.close();
			}
		}
		catch (SQLException e)
		{
			System.out.println("SQL failed:");
			System.out.println(sql);
			e.printStackTrace();
		}
	}

	/**
	 * Prints the current camera and its latitude, longitude and height, then pans from it to a
	 * fixed target pose.
	 */
	public void Test()
	{
		float [] To = new float[6];
		float [] From = new float[6];

// Get current camera parameters;
		float[] Camera= new float[6];
		GetCamera(Camera);
		float Roll = Camera[5];
		float Pitch = Camera[4];
		float Yaw = Camera[3];

		float [] LLH = new float[3];

		XYZToLLH(Camera[0],Camera[1],Camera[2],LLH);

		float Latitude = LLH[0];
		float Longitude = LLH[1];
		float Height = LLH[2];

		From[0] = Latitude;
		From[1] = Longitude;
		From[2] = Height;
		From[3] = Roll;
		From[4] = Pitch;
		From[5] = Yaw;

		To[0] = 33.352943f;
		To[1] = -114.545450f;
		To[2] = 5079565.0f;
		To[3] = 0;
		To[4] = 33.352924f;
		To[5] = 114.545450f;

		System.out.println("X = "+Camera[0]);
		System.out.println("Y = "+Camera[1]);
		System.out.println("Z = "+Camera[2]);
		System.out.println("Lat = "+Latitude);
		System.out.println("Lon = "+Longitude);
		System.out.println("Hgt = "+Height);

		System.out.println("Rol = "+Roll);
		System.out.println("Pit = "+Pitch);
		System.out.println("Yaw = "+Yaw);
		PanCameraThread Pct = new PanCameraThread(this, From,To);
		Pct.start();
	}         
}
