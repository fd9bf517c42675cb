/*
 * Defines a command, built through the static FACTORY that RegistrationCommandFactory registers.
 * It is disabled on construction, puts only a locale tag into its fields and does nothing on
 * execute.
 */
package com.zenrivio.mss.registration.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;

import java.util.Locale;

public class ResetPINCommand extends BaseCommand {

    public static final FactoryAware FACTORY = new FactoryAware() {
        @Override
        public Command newInstance(Context context, String token) {
            return new ResetPINCommand(token, context);
        }
    };

    public static enum Keys {
        i, ae, lo, ph
    }


    public ResetPINCommand(String name, Context context) {
        super(context, name);
        setEnabled(false);
    }

    @Override
    public void populateFields() {
        String country = null;
        // Language "en" with country "US" gives "en-US"; an empty country leaves just "en".
        String lang = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        if (country.length() > 0) {
            lang = lang + "-" + country;
        }
        putField(Keys.lo.toString().toLowerCase(), lang);
    }

    @Override
    public void execute() {

    }
}
