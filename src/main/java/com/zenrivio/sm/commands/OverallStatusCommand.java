package com.zenrivio.sm.commands;

import android.content.Context;

import com.zenrivio.vsm.mss.commands.CommandListener;
import com.zenrivio.vsm.mss.commands.VsmBaseCommandEx;

public class OverallStatusCommand extends VsmBaseCommandEx
{

    private static final String TAG = OverallStatusCommand.class.getSimpleName();
    private Context context = null;
    
    public static final CommandListener noOpListener = new CommandListener(){};

    /**
     * Sets the three status fields. Stats are reported only when reportStats is true; otherwise
     * the base ost field is set to 3 instead.
     */
    public  OverallStatusCommand(Context context, int wp, int oas, int pp, boolean reportStats)
    {
        super(context, "os");
        
        setField(Keys.oas, oas);
        setField(Keys.wp, wp);
        setField(Keys.pp, pp);
        
        if(reportStats)
        {
            reportStats(context);
        }
        else
        {
            setField(VsmBaseCommandEx.Keys.ost, 3);
        }
    }
    
    public enum Keys
    {
        oas,
        wp,
        pp
    }

    @Override
    public void onStop() {
    }

}
