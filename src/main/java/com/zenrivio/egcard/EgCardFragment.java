/*
 * Inflates a shared card layout, wires its button to onCtaClicked(), and asks the subclass for
 * content through buildCardContent(). It then hands that content and the found views to
 * bindCard(). Subclasses supply the content and the click behaviour. CardContent and CardViews
 * only carry values between these steps.
 */
package com.zenrivio.egcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;

/**
 * Base EG Card fragment which offer UI related implementation
 *
 */
public abstract class EgCardFragment extends BaseEgCardFragment implements EgCardListener {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate layout
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.common_eg_card, container, false);
        TextView titleView = root.findViewById(R.id.eg_title);
        TextView summaryView = root.findViewById(R.id.eg_summary);
        ImageView imageView = root.findViewById(R.id.eg_image);
        Button ctaButton = root.findViewById(R.id.eg_button);
        if (ctaButton != null) {
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCtaClicked();
                }
            });
        }

        // Content is built during view creation, so buildCardContent() runs again each time
        // onCreateView() is called, using the container's context.
        CardContent content = buildCardContent(container.getContext());
        CardViews views = new CardViews(root, titleView, summaryView, imageView, ctaButton);
        bindCard(content, views);
        return root;
    }

    /**
     * A null content leaves every view with the values it has in the layout. Otherwise each view
     * takes its matching field, and subclasses can override this to bind differently.
     */
    protected void bindCard(CardContent content, CardViews views) {
        if (content == null) {
            return;
        }

        views.ctaButton.setText(content.ctaText);
        views.imageView.setImageResource(content.imageRes);
        views.summaryView.setText(content.summary);
        views.titleView.setText(content.title);
    }

    /**
     * Build the content
     *
     * @param context The context for resolving strings or resources.
     * @return The content of current card
     */
    public abstract CardContent buildCardContent(Context context);

    /**
     * Immutable value holder. title, summary and ctaText may be null, and imageRes is a resource
     * ID passed straight to setImageResource().
     */
    public static class CardContent {
        public final String title;
        public final String summary;
        public final int imageRes;
        public final String ctaText;

        public CardContent(String title, String summary, int imageRes, String ctaText) {
            this.title = title;
            this.summary = summary;
            this.imageRes = imageRes;
            this.ctaText = ctaText;
        }
    }

    /**
     * Groups the inflated root with the child views found in onCreateView(), so bindCard()
     * receives them as one argument.
     */
    public static class CardViews {
        public final ViewGroup root;
        public final TextView titleView;
        public final TextView summaryView;
        public final ImageView imageView;
        public final Button ctaButton;

        public CardViews(ViewGroup root, TextView titleView, TextView summaryView,
                         ImageView imageView, Button ctaButton) {
            this.root = root;
            this.titleView = titleView;
            this.summaryView = summaryView;
            this.imageView = imageView;
            this.ctaButton = ctaButton;
        }
    }
}
