/*
 * Stand-in for the browser and the plug-in's native 3-D display, which cannot be had here. It gives
 * Java bodies to the native methods that RBSControl and PanCameraThread call, keeps the camera
 * (x, y, z, yaw, pitch, roll) and the displayed objects by index, and prints each call. main plays
 * the page: it calls Initialise, then reads standard input, where a line Test calls Test and a line
 * ShutDown, or the end of input, calls ShutDown.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PluginHost extends RBSControl
{
	/**
	 * What the display holds for one object; UpdateGCCS replaces all but the representation and
	 * file name.
	 */
	static class GCCS
	{
		int Representation;
		String FileName;
		float[] Data;
		String Colour;
		float Transparency;
		String MetaData;
		float[] Points;
	}

	final float[] Camera = new float[6];
	final float[] CameraMat = new float[12];
	final Map<Integer, GCCS> Objects = new HashMap<Integer, GCCS>();
	boolean bInitComplete = false;

	public synchronized void InsertGCCS(int globe, int index, int representation, String fileName, int tFollow, float Offset, float[] Data, String colour, float transparency, String metaData, int pointCount, float[] points)
	{
		System.out.println("InsertGCCS globe=" + globe + " index=" + index + " representation=" + representation + " file=" + fileName + " tFollow=" + tFollow + " offset=" + Offset + " points=" + pointCount);
		GCCS g = new GCCS();
		g.Representation = representation;
		g.FileName = fileName;
		Objects.put(index, g);
		Store(g, Data, colour, transparency, metaData, points);
	}

	public synchronized void UpdateGCCS(int globe, int index, float[] data, String colour, float transparency, String metaData, float[] points)
	{
		System.out.println("UpdateGCCS globe=" + globe + " index=" + index);
		GCCS g = Objects.get(index);
		if (g != null)
			Store(g, data, colour, transparency, metaData, points);
	}

	private void Store(GCCS g, float[] data, String colour, float transparency, String metaData, float[] points)
	{
		g.Data = data.clone();
		g.Colour = colour;
		g.Transparency = transparency;
		g.MetaData = metaData;
		g.Points = points.clone();
		System.out.println("  data=" + Arrays.toString(data) + " colour=" + colour + " transparency=" + transparency + " metaData=" + metaData + " vertices=" + Arrays.toString(points));
	}

	public synchronized void RemoveGCCS(int index)
	{
		System.out.println("RemoveGCCS index=" + index);
		Objects.remove(index);
	}

	public synchronized void SetCamera(float[] camera)
	{
		System.arraycopy(camera, 0, Camera, 0, 6);
		System.out.println("SetCamera " + Arrays.toString(Camera));
	}

	/**
	 * Takes the position from slots 9 to 11 into the camera and keeps the whole matrix in CameraMat.
	 */
	public synchronized void SetCameraMat(float[] cameraMatrix)
	{
		System.arraycopy(cameraMatrix, 0, CameraMat, 0, 12);
		System.arraycopy(cameraMatrix, 9, Camera, 0, 3);
		System.out.println("SetCameraMat " + Arrays.toString(cameraMatrix));
	}

	public synchronized void GetCamera(float[] camera)
	{
		System.arraycopy(Camera, 0, camera, 0, 6);
	}

	public synchronized void InitComplete()
	{
		bInitComplete = true;
		System.out.println("InitComplete");
	}

	/**
	 * Arguments: DBName (HOST:PORT/NAME), user name, password, flat or globe, UserID.
	 */
	public static void main(String[] args) throws IOException
	{
		PluginHost host = new PluginHost();
		host.Initialise(args[0], args[1], args[2], args[3].equals("globe"), Integer.parseInt(args[4]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("ShutDown"))
		{
			if (line.trim().equals("Test"))
				host.Test();
		}
		host.ShutDown();
	}
}
