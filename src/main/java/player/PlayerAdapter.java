/*
 * Picks the RtpPlayer subclass whose native library suits the device CPU and keeps it in the
 * static currentPlayer. matchPlayer scans /proc/cpuinfo lines for architecture and feature hints,
 * then lets the bitmask from the native getCpuFeature raise those results, and builds PlayerNeon,
 * PlayerV7VFP3, PlayerV6VFP or PlayerV6 from the combined flags. An IOException while reading
 * gives PlayerV5 instead.
 */
package player;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class PlayerAdapter
{
	/**
	 * Architecture codes; matchPlayer only ever assigns V7_NEON, V6, V5TE and UNKNOWN.
	 */
	private static int		CPU_FEATURE_V7_NEON		= 0;
	private static int		CPU_FEATURE_V7_VFPV3	= 1;
	private static int		CPU_FEATURE_V7_VFP		= 2;
	private static int		CPU_FEATURE_V6_VFP		= 4;
	private static int		CPU_FEATURE_V6			= 5;
	private static int		CPU_FEATURE_V5TE_VFP	= 6;
	private static int		CPU_FEATURE_V5TE		= 7;
	private static int		CPU_FEATURE_UNKNOWN		= 8;
	/**
	 * Bits tested in the value returned by getCpuFeature.
	 */
	private static long		ANDROID_CPU_ARM_FEATURE_ARMv7	= 0x1;
	private static long		ANDROID_CPU_ARM_FEATURE_VFPv3	= 0x2;
	private static long		ANDROID_CPU_ARM_FEATURE_NEON	= 0x4;
	private static RtpPlayer	currentPlayer			= null;
	private native static long getCpuFeature();
	static
	{
		// Loaded at class initialization, before matchPlayer can call getCpuFeature.
		System.loadLibrary("CPUDetector");
	}
	
	public static RtpPlayer matchPlayer(Context context)
	{

		int archNumber = CPU_FEATURE_UNKNOWN;
		boolean foundVFP = false;
		boolean foundVFPV3 = false;
		boolean foundNEON  = false;
		currentPlayer = null;
		if(currentPlayer !=null)
		{
			return currentPlayer;
		}
		try
		{
			Process p;
			p = Runtime.getRuntime().exec("cat /proc/cpuinfo");


			InputStreamReader ir = new InputStreamReader(p.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			String line = "";
			while ((line = input.readLine()) != null)
			{
				// Reading stops at the first empty line, so on a listing with several blocks only
				// the lines before the first blank one are checked.
				if(line.length()<1)
				{
					break;
				}
 				String lowerLine = line.toLowerCase();
				if(lowerLine.indexOf("architecture") != -1)
				{
					// Any '7' in the line wins, then any '6': "cpu architecture: 7" gives
					// CPU_FEATURE_V7_NEON, and an architecture line with neither digit gives
					// CPU_FEATURE_V5TE.
					if(lowerLine.indexOf("7") != -1)
					{
						archNumber = CPU_FEATURE_V7_NEON;
					}else if(lowerLine.indexOf("6") != -1)
					{
						archNumber = CPU_FEATURE_V6;
					}else
					{
						archNumber = CPU_FEATURE_V5TE;
						
					}
				}
				if(lowerLine.indexOf("features") != -1)
				{
					if(lowerLine.indexOf("neon") != -1)
					{
						foundNEON = true;
					}
					if(lowerLine.indexOf("vfp") != -1)
					{
						foundVFP = true;
					}
				}

				Log.v("CPU INFO", line);
			}
			input.close();
			p.destroy();
			// The native bits can only raise the result: ARMv7 forces the V7 code, and VFPv3 or
			// NEON set flags, but nothing here clears a flag.
			long featureCode = getCpuFeature();
			if((featureCode & ANDROID_CPU_ARM_FEATURE_ARMv7) !=0)
			{
				archNumber = CPU_FEATURE_V7_NEON;
			}
			if((featureCode & ANDROID_CPU_ARM_FEATURE_VFPv3) !=0)
			{
				foundVFPV3 = true;
			}
			if((featureCode & ANDROID_CPU_ARM_FEATURE_NEON) !=0)
			{
				foundNEON = true;
			}
			// foundVFPV3 comes only from the native bits. A V7 result with neither NEON nor VFPv3,
			// a V5TE or unknown result, or V6 without vfp all fall through to PlayerV6.
			if(archNumber == CPU_FEATURE_V7_NEON && foundNEON)
			{
				currentPlayer = new PlayerNeon(context);
			}else if(archNumber == CPU_FEATURE_V7_NEON && foundVFPV3)
			{
				currentPlayer = new PlayerV7VFP3(context);
			}else if(archNumber == CPU_FEATURE_V6 && foundVFP)
			{
				currentPlayer = new PlayerV6VFP(context);
			}else 
			{
				currentPlayer = new PlayerV6(context);
			}
			 
		} catch (IOException ex)
		{
			currentPlayer = new PlayerV5(context);
		}
		return currentPlayer;
	}
}
