/*
 * Abstract fragment base that ties a card to a registry listener looked up by the card's engage
 * name. The name is read lazily from the "engage_name" argument and cached. onCreate caches the
 * name, gets the registry from the service locator under "EgCard", and forwards any callback that
 * was set earlier. setListener can therefore be called before or after onCreate: the callback is
 * kept weakly here and is also passed to the registry's listener once the registry exists.
 * complete() sets the completed flag and calls the callback with the engage name, and does nothing
 * if no callback was set or it has been collected.
 */
package com.zenrivio.egcard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrivio.android.services.ServiceLocator;
import com.zenrivio.fragment.toolkit.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * Base Fragment for EG cards
 */
public abstract class BaseEgCardFragment extends BaseFragment implements EgCardListener {
    private EgCardRegistry provider;
    private String engageName;
    /**
     * Held weakly, so this fragment does not keep the callback alive.
     */
    private WeakReference<EgCardListener.EgCardCallback> listener;
    private boolean completed;

    /**
     * Return the engage name of current card
     *
     * @return The engage name
     */
    public final String getEngageName() {
        // The arguments are read again while the cached name is null or empty, so a name added to
        // the arguments later is still picked up.
        if (TextUtils.isEmpty(engageName)) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                engageName = arguments.getString("engage_name");
            }
        }
        return engageName;
    }

    /**
     * Mark current card as completed and report it to the registered listener
     */
    public void complete() {
        completed = true;
        notifyListener();
    }

    public void notifyListener() {
        if (listener != null) {
            EgCardListener.EgCardCallback callback = listener.get();
            if (callback != null) {
                callback.onCompleted(getEngageName());
            }
        }
    }

    /**
     * Handles a click on the CTA button of the card.
     */
    public abstract void onCtaClicked();

    @Override
    public void setListener(final EgCardListener.EgCardCallback callback) {
        listener = new WeakReference<>(callback);
        if (provider != null && resolveListener() != null) {
            resolveListener().setListener(callback);
        }
    }

    protected EgCardListener resolveListener() {
        if (provider != null) {
            return provider.getListener(getEngageName());
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engageName = getEngageName();
        provider = createProvider(getContext());
        if (listener != null && resolveListener() != null) {
            resolveListener().setListener(listener.get());
        }
    }

    protected EgCardRegistry createProvider(Context context) {
        ServiceLocator sl = new ServiceLocator(context);
        return (EgCardRegistry) sl.get("EgCard");
    }
}
