/*
 * Gets the storage manager's volume list by calling its method by name through ReflectedProxy,
 * then wraps each returned volume in a StorageVolumeReflected proxy.
 */
package com.renratro.android.psscore.utils.reflectionproxies;

import android.os.storage.StorageManager;

import com.renratro.android.psscore.utils.ReflectedProxy;

public class StorageManagerReflected extends ReflectedProxy<StorageManager>
{
	public StorageVolumeReflected[] getVolumeList()
	{
		Object[] volumeList = (Object[])invokeMethod("getVolumeList");
		
		StorageVolumeReflected[] reflected = new StorageVolumeReflected[volumeList.length];
		// Wraps the volumes in order, so the result has the same length and order as the reflected
		// array.
		for (int i = 0; i < volumeList.length; i++)
			reflected[i] = ReflectedProxy.wrap(StorageVolumeReflected.class, volumeList[i]);
		return reflected;
	}
}
