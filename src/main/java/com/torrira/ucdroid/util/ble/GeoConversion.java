/*
 * Supplies two numeric helpers: additive Gaussian noise and meters-per-degree factors for a
 * latitude. addNoise draws from a table of 1024 standard normal samples that sampleGaussian builds
 * on first use. It walks that table with a shared static index, so successive calls step through
 * the same fixed samples and repeat after 1024 calls. latMetersPerDegree and lonMetersPerDegree
 * read one whole-degree table and interpolate linearly between neighbouring rows.
 */
package com.torrira.ucdroid.util.ble;

public class GeoConversion 
{
	/**
	 * Fixed at 3 and exposed only through noiseScale(), and nothing in this class changes it.
	 */
	private static double noiseScale = 3;

	/**
	 * Returns value plus sigma times the next table sample. A sigma of 0 returns value unchanged,
	 * and a negative sigma flips the sign of the noise.
	 */
	public static double addNoise(double value, double sigma) 
	{
		double noise = 0;

		// table of standard normal samples, filled on first use
		if (noiseTable == null) {
			noiseTable = new double[1024];
			for (int i = 0; i < 1024; i++) {
				noiseTable[i] = sampleGaussian(0.0, 1.0);
			}
		}

		noise = noiseTable[noiseIndex] * sigma;
		// Wraps from 1023 back to 0, which keeps the index inside the table.
		noiseIndex = (noiseIndex + 1) % 1024;

		return (value + noise);
	}

	// Box-Muller transform
	private static double sampleGaussian(double mu, double sigma) 
	{
		double u1 = Math.random();
		double u2 = Math.random();
		// Turns two uniform draws into one normal sample with mean mu and standard deviation
		// sigma. Only the cosine branch is used, so the paired sine sample is never produced.
		double noise = sigma * Math.sqrt(-2.0 * Math.log(u1))
				* Math.cos(2.0 * Math.PI * u2) + mu;

		return (noise);
	}

	/**
	 * Meters in one degree of latitude at the given latitude. Southern latitudes are mirrored to
	 * the north. Any latitude from 89 up uses row 89 as it stands, which also keeps lat + 1 inside
	 * the 90-row table.
	 */
	public static double latMetersPerDegree(double latitude) 
	{
		double value = 0.0;
		double fraction;
		int lat;

		if (latitude < 0.0) {
			latitude = -latitude;
		}
		if (latitude >= 89.0) {
			value = metersPerDegreeTable[89][0];
		} else {
			lat = (int) latitude;
			fraction = latitude - lat;
			// Linear interpolation in column 0: at latitude 0.5 the result is 110574.273438 + 0.5
			// * (110574.617188 - 110574.273438) = 110574.445313.
			value = metersPerDegreeTable[lat][0] + fraction
					* (metersPerDegreeTable[lat + 1][0] - metersPerDegreeTable[lat][0]);
		}

		return (value);
	}

	/**
	 * Same lookup as latMetersPerDegree but in column 1, the longitude factor, which falls as
	 * latitude rises: row 0 holds 111319.492188 and row 89 holds 1949.326782.
	 */
	public static double lonMetersPerDegree(double latitude) 
	{
		double value = 0.0;
		double fraction;
		int lat;

		if (latitude < 0.0) {
			latitude = -latitude;
		}
		if (latitude >= 89.0) {
			value = metersPerDegreeTable[89][1];
		} else {
			lat = (int) latitude;
			fraction = latitude - lat;
			value = metersPerDegreeTable[lat][1] + fraction
					* (metersPerDegreeTable[lat + 1][1] - metersPerDegreeTable[lat][1]);
		}

		return (value);
	}

	public static double noiseScale() {
		return noiseScale;
	}

	/**
	 * Shared by every caller, and null until the first addNoise call fills it.
	 */
	private static double noiseTable[] = null;
	/**
	 * Position of the next sample to hand out, kept between calls.
	 */
	private static int noiseIndex = 0;

	// meters per degree of latitude and longitude, for each whole degree of latitude 0..89
	private static final double[][] metersPerDegreeTable = 
	{
		{ 110574.273438, 111319.492188 }, { 110574.617188, 111302.648438 },
		{ 110575.625000, 111252.132812 }, { 110577.320312, 111167.953125 },
		{ 110579.679688, 111050.132812 }, { 110582.710938, 110898.703125 },
		{ 110586.406250, 110713.718750 }, { 110590.765625, 110495.226562 },
		{ 110595.789062, 110243.281250 }, { 110601.453125, 109957.968750 },
		{ 110607.765625, 109639.367188 }, { 110614.710938, 109287.554688 },
		{ 110622.289062, 108902.648438 }, { 110630.484375, 108484.757812 },
		{ 110639.289062, 108033.992188 }, { 110648.695312, 107550.492188 },
		{ 110658.687500, 107034.382812 }, { 110669.257812, 106485.828125 },
		{ 110680.390625, 105904.984375 }, { 110692.070312, 105292.007812 },
		{ 110704.289062, 104647.085938 }, { 110717.031250, 103970.398438 },
		{ 110730.273438, 103262.148438 }, { 110744.007812, 102522.539062 },
		{ 110758.218750, 101751.773438 }, { 110772.882812, 100950.093750 },
		{ 110787.992188, 100117.710938 }, { 110803.523438, 99254.890625 },
		{ 110819.453125, 98361.867188 }, { 110835.765625, 97438.906250 },
		{ 110852.445312, 96486.281250 }, { 110869.460938, 95504.265625 },
		{ 110886.812500, 94493.140625 }, { 110904.460938, 93453.210938 },
		{ 110922.382812, 92384.789062 }, { 110940.578125, 91288.171875 },
		{ 110959.000000, 90163.687500 }, { 110977.640625, 89011.671875 },
		{ 110996.476562, 87832.460938 }, { 111015.484375, 86626.406250 },
		{ 111034.632812, 85393.859375 }, { 111053.906250, 84135.187500 },
		{ 111073.281250, 82850.757812 }, { 111092.734375, 81540.968750 },
		{ 111112.242188, 80206.195312 }, { 111131.781250, 78846.835938 },
		{ 111151.320312, 77463.296875 }, { 111170.843750, 76056.000000 },
		{ 111190.320312, 74625.351562 }, { 111209.734375, 73171.796875 },
		{ 111229.062500, 71695.750000 }, { 111248.273438, 70197.679688 },
		{ 111267.351562, 68678.015625 }, { 111286.273438, 67137.226562 },
		{ 111305.000000, 65575.773438 }, { 111323.531250, 63994.128906 },
		{ 111341.828125, 62392.773438 }, { 111359.875000, 60772.183594 },
		{ 111377.648438, 59132.863281 }, { 111395.125000, 57475.300781 },
		{ 111412.289062, 55800.000000 }, { 111429.109375, 54107.476562 },
		{ 111445.570312, 52398.246094 }, { 111461.656250, 50672.824219 },
		{ 111477.343750, 48931.742188 }, { 111492.609375, 47175.531250 },
		{ 111507.437500, 45404.730469 }, { 111521.812500, 43619.878906 },
		{ 111535.710938, 41821.531250 }, { 111549.125000, 40010.230469 },
		{ 111562.023438, 38186.542969 }, { 111574.406250, 36351.019531 },
		{ 111586.242188, 34504.238281 }, { 111597.531250, 32646.755859 },
		{ 111608.250000, 30779.154297 }, { 111618.382812, 28902.005859 },
		{ 111627.929688, 27015.892578 }, { 111636.867188, 25121.394531 },
		{ 111645.187500, 23219.101562 }, { 111652.882812, 21309.601562 },
		{ 111659.937500, 19393.486328 }, { 111666.351562, 17471.347656 },
		{ 111672.109375, 15543.783203 }, { 111677.210938, 13611.390625 },
		{ 111681.640625, 11674.770508 }, { 111685.406250, 9734.522461 },
		{ 111688.484375, 7791.250488 }, { 111690.890625, 5845.557129 },
		{ 111692.601562, 3898.047607 }, { 111693.632812, 1949.326782 }
	};
}
