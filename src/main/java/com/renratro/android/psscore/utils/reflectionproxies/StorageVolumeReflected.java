/*
 * Reflective proxy over a storage volume object; it reads the emulated flag and the path by
 * calling those methods by name.
 */
package com.renratro.android.psscore.utils.reflectionproxies;

import com.renratro.android.psscore.utils.ReflectedProxy;

public class StorageVolumeReflected extends ReflectedProxy<Object>
{
	public boolean isEmulated()
	{
		return (Boolean)invokeMethod("isEmulated");
	}

	public String getPath()
	{
		return (String)invokeMethod("getPath");
	}

}
