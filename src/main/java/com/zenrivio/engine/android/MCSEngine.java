package com.zenrivio.engine.android;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;

/**
 * Engine that adds the Android build properties to the caller's atoms as environment atoms.
 */
public class MCSEngine extends MCSEngineBase
{
	public MCSEngine(ConfigAtom atoms[]) throws EngineException
	{
		// The env atoms are built in a static call because nothing on this instance exists before
		// super runs.
		super(atoms, buildEnvAtoms());
	}
	
	/**
	 * Reads a public static String field by reflection. Any failure (missing field, wrong type)
	 * gives null, and the caller then skips that atom.
	 */
	private static String readStringField(Class<?> type, String name)
	{
		String str = null;
		try
		{
			str = (String) type.getField(name).get(null);
		}
		catch(Exception e)
		{
		}
		
		return str;
	}
	
	private static Integer readIntegerField(Class<?> type, String name)
	{
		Integer integer = null;
		try
		{
			integer = (Integer) type.getField(name).get(null);
		}
		catch(Exception e)
		{
		}
		
		return integer;
	}
	
	private static Long readLongField(Class<?> type, String name)
	{
		Long _long = null;
		try
		{
			_long = (Long) type.getField(name).get(null);
		}
		catch(Exception e)
		{
		}
		
		return _long;
	}
	
	/**
	 * Calls a public static no-argument method by reflection. Any failure gives null.
	 */
	private static String invokeStringMethod(Class<?> type, String name)
	{
		String str = null;
		try
		{
			str = (String) type.getMethod(name, (Class<?>[])null)
				.invoke(null, (Object[])null);
		}
		catch(Exception e)
		{
		}
		
		return str;
	}
	
	private static ConfigEnvAtom[] buildEnvAtoms()
	{
		// At most 25 atoms are written (1 platform, 4 version, 19 build fields, 1 radio). Unused
		// slots stay null and are passed on as they are. More than one new atom needs a larger
		// array.
		final ConfigEnvAtom [] atoms = new ConfigEnvAtom[26];
		int count = 0;
		
		atoms[count++] = new ConfigEnvAtom("PLATFORM_TYPE", "android");

		// Fields are looked up by name, so one absent on the running platform is skipped and does
		// not stop the build.
		final Class<?> buildVersionClass = android.os.Build.VERSION.class;
		final Class<?> buildClass = android.os.Build.class;
		String str;
		Integer integer;
		Long _long;

		if(null != (str = readStringField(buildVersionClass, "CODENAME")))
			atoms[count++] = new ConfigEnvAtom("BLD_VER_CODENAME", str);
		
		if(null != (str = readStringField(buildVersionClass, "INCREMENTAL")))
			atoms[count++] = new ConfigEnvAtom("BLD_VER_INCREMENTAL", str);

		if(null != (str = readStringField(buildVersionClass, "RELEASE")))
			atoms[count++] = new ConfigEnvAtom("BLD_VER_RELEASE", str);

		if(null != (integer = readIntegerField(buildVersionClass, "SDK_INT")))
			atoms[count++] = new ConfigEnvAtom("BLD_VER_SDK_INT", integer.toString());

		if(null != (str = readStringField(buildClass, "BOARD")))
			atoms[count++] = new ConfigEnvAtom("BLD_BOARD", str);

		if(null != (str = readStringField(buildClass, "BOOTLOADER")))
			atoms[count++] = new ConfigEnvAtom("BLD_BOOTLOADER", str);

		if(null != (str = readStringField(buildClass, "BRAND")))
			atoms[count++] = new ConfigEnvAtom("BLD_BRAND", str);

		if(null != (str = readStringField(buildClass, "CPU_ABI")))
			atoms[count++] = new ConfigEnvAtom("BLD_CPU_ABI", str);

		if(null != (str = readStringField(buildClass, "CPU_ABI2")))
			atoms[count++] = new ConfigEnvAtom("BLD_CPU_ABI2", str);

		if(null != (str = readStringField(buildClass, "DEVICE")))
			atoms[count++] = new ConfigEnvAtom("BLD_DEVICE", str);

		if(null != (str = readStringField(buildClass, "DISPLAY")))
			atoms[count++] = new ConfigEnvAtom("BLD_DISPLAY", str);

		if(null != (str = readStringField(buildClass, "FINGERPRINT")))
			atoms[count++] = new ConfigEnvAtom("BLD_FINGERPRINT", str);

		if(null != (str = readStringField(buildClass, "HARDWARE")))
			atoms[count++] = new ConfigEnvAtom("BLD_HARDWARE", str);

		if(null != (str = readStringField(buildClass, "HOST")))
			atoms[count++] = new ConfigEnvAtom("BLD_HOST", str);

		if(null != (str = readStringField(buildClass, "ID")))
			atoms[count++] = new ConfigEnvAtom("BLD_ID", str);

		if(null != (str = readStringField(buildClass, "MANUFACTURER")))
			atoms[count++] = new ConfigEnvAtom("BLD_MANUFACTURER", str);

		if(null != (str = readStringField(buildClass, "MODEL")))
			atoms[count++] = new ConfigEnvAtom("BLD_MODEL", str);

		if(null != (str = readStringField(buildClass, "PRODUCT")))
			atoms[count++] = new ConfigEnvAtom("BLD_PRODUCT", str);

		if(null != (str = readStringField(buildClass, "SERIAL")))
			atoms[count++] = new ConfigEnvAtom("BLD_SERIAL", str);

		if(null != (str = readStringField(buildClass, "TAGS")))
			atoms[count++] = new ConfigEnvAtom("BLD_TAGS", str);

		// TIME is a long field, so it is read as a Long and stored as its decimal string.
		if(null != (_long = readLongField(buildClass, "TIME")))
			atoms[count++] = new ConfigEnvAtom("BLD_TIME", _long.toString());

		if(null != (str = readStringField(buildClass, "TYPE")))
			atoms[count++] = new ConfigEnvAtom("BLD_TYPE", str);

		if(null != (str = readStringField(buildClass, "USER")))
			atoms[count++] = new ConfigEnvAtom("BLD_USER", str);

		// The radio version comes from a method, not a field.
		if(null != (str = invokeStringMethod(buildClass, "getRadioVersion")))
			atoms[count++] = new ConfigEnvAtom("BLD_RADIO_VERSION", str);

		return atoms;
	}
}
