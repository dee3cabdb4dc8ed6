/**
 * Animates the camera between two poses over 50 frames on its own thread; each pose is six floats:
 * latitude, longitude and height, then roll, pitch and yaw in degrees. Run turns both orientations
 * into quaternions and blends them by spherical interpolation while stepping position linearly.
 * Each frame it converts the position with the plugin's LLHtoXYZ, builds a matrix with QuatToMat
 * and passes both to SetCameraMat.
 */
class PanCameraThread extends Thread
{
	private RBSControl plugin;
	private float[] From;
	private float[] To;
 
	public PanCameraThread (RBSControl plugin, float[] From, float[] To)
	{
		this.plugin = plugin;
		this.From = From;
		this.To = To;
	}
	/**
	 * Angles are halved before the degree-to-radian conversion, and OutQuat[0] is the scalar part;
	 * yaw 90 with pitch and roll 0 gives sy = cy = 0.7071 and the result (0.7071, 0, 0.7071, 0).
	 */
	private void YPRToQuat( float Yaw, float Pitch, float Roll, float[] OutQuat)
	{
		float sy = (float)Math.sin(Yaw / 2 * Math.PI / 180);
		float cy = (float)Math.cos(Yaw / 2 * Math.PI / 180);
		float sp = (float)Math.sin(Pitch / 2 * Math.PI / 180);
		float cp = (float)Math.cos(Pitch / 2 * Math.PI / 180);
		float sr = (float)Math.sin(Roll / 2 * Math.PI / 180);
		float cr = (float)Math.cos(Roll / 2 * Math.PI / 180);
		OutQuat[0] = (cy * cp * cr + sy * sp * sr);
		OutQuat[1] = (cy * sp * cr + sy * cp * sr);
		OutQuat[2] = (sy * cp * cr - cy * sp * sr);
		OutQuat[3] = (cy * cp * sr - sy * sp * cr);
	}

	/**
	 * Quat[0] is the scalar part; the unit quaternion (1, 0, 0, 0) yields the identity matrix in
	 * the nine slots.
	 */
	private void QuatToMat(float[] Quat,float[] OutMat)
	{
        OutMat[0] = 1.0f - 2 * Quat[2] * Quat[2] - 2 * Quat[3] * Quat[3];
        OutMat[1] = 2 * Quat[1] * Quat[2] + 2 * Quat[0] * Quat[3];
        OutMat[2] = 2 * Quat[1] * Quat[3] - 2 * Quat[0] * Quat[2];

        OutMat[3] = 2 * Quat[1] * Quat[2] - 2 * Quat[0] * Quat[3];
        OutMat[4] = 1.0f - 2 * Quat[1] * Quat[1] - 2 * Quat[3] * Quat[3];
        OutMat[5] = 2 * Quat[2] * Quat[3] + 2 * Quat[0] * Quat[1];

        OutMat[6] = 2 * Quat[1] * Quat[3] + 2 * Quat[0] * Quat[2];
        OutMat[7] = 2 * Quat[2] * Quat[3] - 2 * Quat[0] * Quat[1];
        OutMat[8] = 1.0f - 2 * Quat[1] * Quat[1] - 2 * Quat[2] * Quat[2];
	}

	public void run() 
	{
		float[] Camera = new float[6];

		plugin.GetCamera(Camera);

		double Latitude = From[0];
		double Longitude = From[1];
		double Height = From[2];
		double Roll = From[3];
		double Pitch = From[4];
		double Yaw = From[5];

		double Latitude2 = To[0];
		double Longitude2 = To[1];
		double Height2 = To[2];
		double Roll2 = To[3];
		double Pitch2 = To[4];
		double Yaw2 = To[5];

		float [] FromQuat = new float[4];
		float [] ToQuat = new float[4];
  
		YPRToQuat((float)Yaw,(float)Pitch,(float)Roll,FromQuat);
		YPRToQuat((float)Yaw2,(float)Pitch2,(float)Roll2,ToQuat);

		double cosom = 0.0;
		int i;
		for (i=0;i<4;i++)
			cosom += FromQuat[i]*ToQuat[i];

	// adjust signs (if necessary)
		if ( cosom < 0.0 )
		{
			// A quaternion and its negation give the same rotation, so flipping ToQuat makes the
			// blend take the shorter arc.
			cosom = -cosom;
			for (i=0;i<4;i++)
				ToQuat[i] = -ToQuat[i];   // Reverse sign of quaternion
		}

// Interpolate between 0 and 1
		int nFrames = 50;
		float t = 0;
		float dt = 1/(float)nFrames;
		double DeltaLatitude = (Latitude2 - Latitude) / nFrames;
		double DeltaLongitude = Longitude2 - Longitude;

		// Route over the shortest side of the globe
		if ( Math.abs(DeltaLongitude) > 180.0)
		{
			if (DeltaLongitude>=0)
				DeltaLongitude -= 360.0;
			else
				DeltaLongitude += 360.0;
		}
		DeltaLongitude /= nFrames;
		double DeltaHeight = (Height2 - Height) / nFrames;

		double scale0;
		double scale1;
		for (i=0;i<nFrames;i++)
		{
			// t advances before blending, so frame i uses t = (i+1)/50 in step with the position,
			// and the last frame reaches the target orientation.
			t += dt;
			// When the orientations almost match, sinom is near zero, so linear weights replace
			// slerp; with cosom 0, omega is pi/2 and both weights are 0.7071 at t = 0.5.
			if ( (1.0 - cosom) > 0.01)
			{
				double omega = Math.acos(cosom);
				double sinom = Math.sin( omega );
				scale0 = Math.sin( (1.0 - t) * omega) / sinom;
				scale1 = Math.sin( t * omega) / sinom;
			}
			else
			{ 
				scale0 = 1.0 - t;
				scale1 = t;
			}
			float[] res = new float[4];
			int j;
			for (j=0;j<4;j++)
				res[j] = (float)(scale0 * FromQuat[j] + scale1 * ToQuat[j]);
			Latitude += DeltaLatitude;
			Longitude += DeltaLongitude;
			Height += DeltaHeight;
			double[] xyz = new double[3];
			plugin.LLHtoXYZ(Latitude, Longitude, Height, xyz);
			float[] CamPos = new float[3];
			CamPos[0] = (float)xyz[0];
			CamPos[1] = (float)xyz[1];
			CamPos[2] = (float)xyz[2];
			float[] CamOrient = new float[9];
			QuatToMat(res,CamOrient);
			float[] Cam = new float[12];
			int n;
			for (n=0;n<9;n++)
				Cam[n] = CamOrient[n];
			Cam[9] = CamPos[0];
			Cam[10] = CamPos[1];
			Cam[11] = CamPos[2];
			plugin.SetCameraMat(Cam);
			try
			{
				// Fifty frames at 20 ms make a pan of about one second; an interrupt is ignored
				// and the pan carries on.
				Thread.sleep(20);
			}
			catch (InterruptedException e) {} 
		}
	}
}
