/*
 * Handles a server request to send the SIM authentication message, and fills the ack with device
 * and SIM state. execute sends only when all of these hold: the f field forces it, the command
 * came from the server, SIM tracking is enabled, and the forced-send counter is below its
 * configured limit. If user options block SMS, execute stores pending flags in DataStorage
 * instead. addAckParams does not depend on execute and reads the current storage, capability and
 * registration state.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;

public class AuthSimCommand extends WSBaseCommand{

    public static final FactoryAware FACTORY = new FactoryAware() {
        @Override
        public Command newInstance(Context context, String uuid) {
            // A null context yields no command, so the factory's caller receives null.
            if (null == context) {
                Tracer.d("AuthSimCommand", "not creating authsim command as context is null");
                return null;
            }
            return new AuthSimCommand(uuid, context);
        }
    };

    protected AuthSimCommand(String uuid, Context context) {
        super(uuid, context);

        // Replaces the context the base stored with the application context, which every later
        // call in this class uses.
        this.context = context.getApplicationContext();
    }

    @Override
    public void execute() {

        int forcedAuthSIMLimit = ConfigManager.getInstance(context).getIntConfig(ConfigManager.Configuration.FORCED_AUTHSIM_LIMIT);
        int forcedAuthSIMCount = ConfigManager.getInstance(context).getIntConfig(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT);

        if (Tracer.isLoggable("AuthSimCommand", Log.DEBUG)) {
            Tracer.d("AuthSimCommand", "authsim counts are forcedAuthSIMLimit= " +
                    forcedAuthSIMLimit + " forcedAuthSIMCount = " + forcedAuthSIMCount);
            Tracer.d("AuthSimCommand","WSFeatureConfig.ETrack_SIM.isEnabled(mContext)" + WSFeatureConfig.ETrack_SIM.isEnabled(context));
        }

        // Only an f value of exactly "1" forces a send.
        boolean forceCheck = getField(Keys.f.toString()).equals("1");

        // All four conditions must hold. Example: with limit 3 and count 2 the check passes, the
        // send raises the count to 3, and the next forced request is ignored because 3 < 3 is
        // false.
        if( forceCheck  && direction == Direction.INCOMING_FROM_SERVER &&
                WSFeatureConfig.ETrack_SIM.isEnabled(context) && (forcedAuthSIMCount < forcedAuthSIMLimit)) {
            if( ConfigManager.getInstance(context).canSendSmsByUserOptions()) {
                if (Tracer.isLoggable("AuthSimCommand", Log.DEBUG)) {
                    Tracer.d("AuthSimCommand", "Send auth sim forced as server requested!");
                }
                CommandExecutor.sendAuthSim(context, true, dataStorage.canSendSms(), false, null);
                ConfigManager.getInstance(context).setConfig(
                        ConfigManager.Configuration.FORCED_AUTHSIM_COUNT,
                        forcedAuthSIMCount + 1);
            }
            else
            {
                if (Tracer.isLoggable("AuthSimCommand", Log.DEBUG)) {
                    Tracer.d("AuthSimCommand", "Pending auth sim as canSendSMSByUserOptions is false");
                }
                // When user options block SMS, the send is deferred: pending auth-SIM is flagged,
                // and the fa-params flag records whether the SIM was READY at this moment.
                DataStorage.getInstance(context).setPendingAuthSim(true);
                if(CommonPhoneUtils.getSimState(context) == TelephonyManager.SIM_STATE_READY) {
                    if (Tracer.isLoggable("AuthSimCommand", Log.DEBUG)) {
                        Tracer.d("AuthSimCommand", "Set pending AuthSim fa params as true");
                    }
                    DataStorage.getInstance(context).setPendingFaParams(true);
                } else {
                    if (Tracer.isLoggable("AuthSimCommand", Log.DEBUG)) {
                        Tracer.d("AuthSimCommand", "Set pending AuthSim fa params as false");
                    }
                    DataStorage.getInstance(context).setPendingFaParams(false);
                }
            }
        }
    }

    @Override
    public void addAckParams()
    {
        putField(Keys.ver.toString(), CommonPhoneUtils.getProductVersion(context));
        // Boolean states go out as "1" or "0" strings.
        putField(Keys.il.toString(), dataStorage.canSendSms() ? "1" : "0");
        putField(Keys.al.toString(), dataStorage.isAlarmLockEnabled() ? "1" : "0");
        putField(Keys.i.toString(), CommonPhoneUtils.getDeviceId(context));

        CapabilityManager manager = new CapabilityManager(context);
        TelephonyCapability telCap = (TelephonyCapability) manager.getCapability("mfe:TelephonyCapability");
        // With a telephony capability, s carries the SIM serial and ssim says whether that serial
        // is registered; a serial of two characters or fewer adds neither. Without the capability,
        // s carries the CSP auth flag instead.
        if(telCap != null) {
            String simSerial = telCap.getSimSerial();
            if(!TextUtils.isEmpty(simSerial) && simSerial.length() > 2){
                putField(Keys.s.toString(), simSerial);
                boolean cspAuthDone = RegistrationStorage.getInstance(context).isSimRegistered(simSerial);
                putField(Keys.ssim.toString(), cspAuthDone ? "1" : "0");
            }
        } else {
            putField(Keys.s.toString(), dataStorage.isCspAuthEnabled() ? "1" : "0");
        }
    }
    @Override
    protected String getAckText() {
        return null;
    }

    public enum Keys {
        ver,
        il,
        al,
        i,
        s,
        fa,
        f,
        ssim
    }
}
