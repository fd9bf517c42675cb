/*
 * Finds an email address for the user: the address stored in SettingsStore comes first, then the
 * first valid-looking Google account name, then the first valid-looking name among all device
 * accounts. The class also keeps any EmailCapability items given to addItem and reports itself as
 * always supported.
 */
package com.zenrivio.capability.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.framework.ItemInflater;
import com.zenrivio.capability.Capability;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.StringFormatter;

import java.util.LinkedList;
import java.util.List;

public class EmailCapabilityImpl implements ItemInflater.Parent<Object>, EmailCapability {
	
	/** The capabilities **/
    private final List<Capability> capabilities = new LinkedList<Capability>();
    
    public EmailCapabilityImpl(Context context) {
        // do nothing
    }
    
    public EmailCapabilityImpl(Context context, AttributeSet attrs) {
        // do nothing
    }
    
    @Override
    public String getEmailAddress(Context context) {
    	// The stored address wins, and the account lookups run only when it is empty.
    	final SettingsStore store = SettingsStore.getInstance(context);
    	String emailAddr = store.getUserEmail();
    	if (!TextUtils.isEmpty(emailAddr)) {
    		return emailAddr;
    	}
    	AccountManager mgr = AccountManager.get(context);
        // Takes the first Google account name that passes StringFormatter.isValidEmail; the stored
        // value is overwritten only on such a match.
        Account[] accounts = mgr.getAccountsByType("com.google");
        for (Account account : accounts) {
            String possibleEmail = account.name;
            if (!StringFormatter.isValidEmail(possibleEmail))
                continue;

            emailAddr = possibleEmail;
            break;
        }

        // When no Google account matched, every account on the device is scanned and the first
        // valid-looking name is returned directly.
        if (emailAddr.length() == 0) {
            accounts = AccountManager.get(context).getAccounts();
            for (Account anAccount : accounts) {
                String possibleEmail = anAccount.name;
                if (!StringFormatter.isValidEmail(possibleEmail))
                    continue;
                
                return possibleEmail;
            }
        }
    	// Holds the Google account match, or the empty stored value when no account name looked
    	// valid.
    	return emailAddr;
    }

	@Override
	public void addItem(Object object) {
		// Only EmailCapability items are kept; anything else is logged at warning level and
		// dropped.
		if (object instanceof EmailCapability) {
            this.capabilities.add((Capability)object);
            Logger.debug("DeviceAdminCapabilityImpl", "addItem() " + object.getClass().getName());
        } else if (Logger.isLoggable("DeviceAdminCapabilityImpl", Log.WARN)) {
            Logger.warn("DeviceAdminCapabilityImpl", "addItem() doens't support "
                    + object.getClass().getName());
        }
	}

	@Override
	public void release() {
		
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public String getCapabilityName() {
		return "mfe:EmailCapability";
	}

}
