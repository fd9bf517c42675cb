/*
 * Builds a card from resource IDs stored in the fragment's arguments. A tap on the call-to-action
 * starts an activity whose action string also comes from the arguments, then calls complete().
 */
package com.zenrivio.egcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The common EG card fragment.
 */
public class CommonEgCardFragment extends EgCardFragment implements EgCardListener {
    @Override
    public void onCtaClicked() {
        Bundle args = getArguments();
        // A missing bundle or key gives -1. Zero is treated as unset too, because only positive
        // resource IDs are resolved.
        int ctaIntent = args != null ? args.getInt("ctaIntent", -1) : -1;
        if (ctaIntent > 0) {
            String intentAction = getActivity().getString(ctaIntent);
            if (!TextUtils.isEmpty(intentAction)) {
                Intent intent = new Intent(intentAction);
                startActivity(intent);
                // complete() runs only after an activity has been started, so an empty action
                // string leaves the card in place.
                complete();
            }
        }
    }

    @Override
    public CardContent buildCardContent(Context ctx) {
        // Read data from arguments bundle
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        // getInt returns 0 for an absent key. That keeps the text fields below null and passes 0
        // as the image ID.
        int resTitle = args.getInt("title");
        int resSummary = args.getInt("summary");
        int resImage = args.getInt("image");
        int resCtaText = args.getInt("ctaText");

        String title = null;
        String text = null;
        String ctaText = null;
        // Each string is looked up only for a positive ID. For example, with title set and summary
        // absent, the content gets a title and a null summary.
        if (resTitle > 0) {
            title = ctx.getString(resTitle);
        }
        if (resSummary > 0) {
            text = ctx.getString(resSummary);
        }
        if (resCtaText > 0) {
            ctaText = ctx.getString(resCtaText);
        }

        return new CardContent(title, text, resImage, ctaText);
    }
}
