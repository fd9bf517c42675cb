/*
 * A preference that turns on persistence in both constructors and accepts a default value. It
 * keeps that value as defaultTime only when it is a String shaped like hours:minutes.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;

public class TimePickerPreference extends Preference {
	private String defaultTime;
	private String hour="00";
	private String minute="00";

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		enablePersistence();
	}

	public TimePickerPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		enablePersistence();
	}
	
	private void enablePersistence()
	{
			Preference Obj  = (Preference) this;
			Obj.setPersistent(true);		
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if(!(defaultValue instanceof String)) return;
		String temp = (String) defaultValue;
		// Example: "07:30" matches and is kept, but "7.30" does not, so defaultTime keeps its
		// earlier value even though the superclass has already recorded the new default.
		if( !temp.matches("[0-2]*[0-9]:[0-5]*[0-9]")) return;
		this.defaultTime = temp;
	}
	
	

}
