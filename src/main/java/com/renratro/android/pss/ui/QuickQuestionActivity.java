/*
 * Shows a screen where the user types a question about a captured image and sends it to their
 * supporter or, when configured, to a tech pro. showWithRetries launches the activity with the
 * image path and a retry count unless the feature is disabled in preferences; onResume loads that
 * image and, if it cannot be decoded, closes and relaunches a second later with one retry fewer.
 * The static appContext set by showWithRetries is read by the techPro field initializer and by
 * populateSupporterInfo, so a launch is expected to go through showWithRetries first. The disable
 * controls flip pages and store the disabled flag.
 */
package com.renratro.android.pss.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renratro.android.app.prefs.AppPreferences;
import com.renratro.android.pss.R;
import com.renratro.android.pss.util.ImageUtil;
import com.renratro.android.pss.util.TextViewUtil;
import com.renratro.android.pss.util.UrlImageHandler;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class QuickQuestionActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(QuickQuestionActivity.class);
    Handler handler = new Handler();
    byte[] imageBytes;
    /**
     * These initializers run at construction, before onCreate, so techPro is computed once per
     * instance from whatever appContext holds at that point and never changes afterwards.
     */
    final UITracker tracker = UITrackerRepository.Instance.getTracker(this);
    boolean techPro = shouldSendToTechPro();

    /**
     * Static and shared by all instances; overwritten on every showWithRetries call, even when the
     * feature is disabled.
     */
    static Context appContext;
    
    public static void show(String filePath, Context context) {
        // Starting with 10 retries, an image that never decodes is attempted at most 11 times,
        // about one second apart.
        showWithRetries(filePath, context, 10);
    }

    static void showWithRetries(String filePath, Context context, int retries) {
        appContext = context;
        // Once disableQuickQuestionSure has stored the flag, every later call returns here without
        // launching.
        if (Boolean.valueOf(AppPreferences.getInstance(context).isQuickQuestionDisabled()).booleanValue()) {
            return;
        }
        logger.info("Trying to show activity, " + retries + " retries left");

        Intent intent = new Intent(context, QuickQuestionActivity.class);
        intent.putExtra("ImagePath", filePath);
        intent.putExtra("RetriesLeft", retries);
        // NEW_TASK is required because the caller's context may not be an activity, as with the
        // application context passed on retry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_question);
        TextViewUtil.applyStyle((TextView)findViewById(R.id.qq_disable));
        TextViewUtil.applyStyle((TextView)findViewById(R.id.qq_disable_yes));
        TextViewUtil.applyStyle((TextView)findViewById(R.id.qq_disable_cancel));

        tracker.onAction("Show", new AnalyticsParam("TechPro", techPro ? 1 : 0));

        setupListeners();
    }

    private void setupListeners() {
        findViewById(R.id.send).setOnClickListener(new SendOnClickListener(this));
        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each touch hides the tip overlay. Returning false lets the EditText
        // still take focus and place the cursor.
        findViewById(R.id.question_text).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logger.info("Question text box was touched");
                findViewById(R.id.qq_content).setVisibility(View.INVISIBLE);
                return false;
            }
        });
        // Touching the tip hides the overlay and clears the question text; returning false leaves
        // the event to the view's own handling.
        findViewById(R.id.questionTip).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.qq_content).setVisibility(View.INVISIBLE);
                ((EditText) findViewById(R.id.question_text)).setText("");
                return false;
            }
        });

        // Any key event shows the overlay again; returning false lets the EditText still receive
        // the key.
        findViewById(R.id.question_text).setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                findViewById(R.id.qq_content).setVisibility(View.VISIBLE);
                return false;
            }
        });

        ((EditText) findViewById(R.id.question_text)).addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // The send button is only enabled while there is question text
                if (!s.toString().isEmpty()) {
                    findViewById(R.id.send).setEnabled(true);
                    findViewById(R.id.send).setAlpha(1.0f);
                } else {
                    findViewById(R.id.send).setEnabled(false);
                    findViewById(R.id.send).setAlpha(.5f);
                }
            }
        });
    }

    /**
     * Advances the flipper one page; disableQuickQuestionCancel steps it back and
     * disableQuickQuestionSure advances it again after saving the flag, each logging the click
     * with the tech pro marker.
     */
    public void disableQuickQuestion(View v) {
        ViewFlipper flipper = findViewById(R.id.qq_disable_flipper);
        flipper.showNext();
        tracker.onClick(v, new AnalyticsParam("TechPro", techPro ? 1 : 0));
    }

    public void disableQuickQuestionCancel(View v) {
        ViewFlipper flipper = findViewById(R.id.qq_disable_flipper);
        flipper.showPrevious();
        tracker.onClick(v, new AnalyticsParam("TechPro", techPro ? 1 : 0));
    }

    public void disableQuickQuestionSure(View v) {
        // Stored through the view's context; showWithRetries checks this flag and stops launching
        // the screen.
        AppPreferences.getInstance(v.getContext()).setQuickQuestionDisabled(true);
        ViewFlipper flipper = findViewById(R.id.qq_disable_flipper);
        flipper.showNext();
        tracker.onClick(v, new AnalyticsParam("TechPro", techPro ? 1 : 0));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("ImagePath");
        // A missing extra reads as 0, which allows no retry for this launch.
        int retriesLeft = intent.getIntExtra("RetriesLeft", 0);

        // Runs on every resume, so the file is read and decoded again whenever the activity
        // returns to the foreground.
        imageBytes = ImageUtil.readBytes(filePath);

        Bitmap imageBitmap = ImageUtil.decodeBitmap(imageBytes);
        // Example: launched with RetriesLeft 3 and an undecodable file, this instance finishes and
        // schedules a relaunch with 2; at 0 a failed decode only finishes.
        if (imageBitmap == null) {
            finish();
            if (retriesLeft > 0) {
                retryShow(filePath, retriesLeft);
            }
        } else {
            populateSupporterInfo();
            ((ImageView) findViewById(R.id.image_view)).setImageBitmap(imageBitmap);      
        }
    }

    /**
     * Reads supporter details through the static appContext. For a tech pro the name and hint come
     * from string resources and the email is left empty; otherwise the stored name is used,
     * falling back to a default string when null, and the stored email is shown. Both paths format
     * the name into the heading, and the supporter image is loaded through UrlImageHandler only
     * when a URL is stored.
     */
    private void populateSupporterInfo() {
        AppPreferences sp = AppPreferences.getInstance(appContext);
        
        String supporterName = sp.getSupporterName();
        String supporterEmail;
        String imageUrl = null;
        String hintText = null;

        String questionText;
        if (techPro) {
            supporterName = getString(R.string.TechProName);
            supporterEmail = "";
            hintText = getString(R.string.questionHintTechPro);
        }
        else {
            if (supporterName == null) {
                supporterName = getString(R.string.yourSupporterDefault);
            }

            hintText = String.format(getString(R.string.questionHint, supporterName));
            supporterEmail = sp.getSupporterEmail();
        }

        questionText = String.format(getString(R.string.toSupporter, supporterName));
        imageUrl = sp.getSupporterImageUrl();
                
        ((TextView) findViewById(R.id.to)).setText(questionText);
        ((TextView) findViewById(R.id.supporterEmail)).setText(supporterEmail);
        ((TextView) findViewById(R.id.questionTip)).setText(hintText);
        if (imageUrl != null) {
            ImageView view = findViewById(R.id.mainSupporterImage);
            UrlImageHandler imageHandler = new UrlImageHandler(view);
            imageHandler.execute(imageUrl);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.quick_question, menu);
        return true;
    }

    /**
     * Logs the typed question with the tech pro marker, then hands it to a SendTask, passing this
     * activity as both arguments.
     */
    final void onSend(View v) {
        String question = ((TextView) findViewById(R.id.question_text)).getText().toString();
        tracker.onClick(v, new AnalyticsParam("questionText", question), new AnalyticsParam("TechPro", techPro ? 1 : 0));

        new SendTask(this, this, question).execute();
    }

    private void retryShow(final String filePath, final int retriesLeft) {
        // The relaunch is posted 1000 ms later, after finish has run, and uses the application
        // context because this activity is finishing; that context also becomes the new
        // appContext.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWithRetries(filePath, QuickQuestionActivity.this.getApplicationContext(), retriesLeft - 1);
            }
        }, 1000);
    }

    /**
     * True only when the Mobile_SendQuickQuestionEmailToTechPros setting is on, with false as its
     * default, and the stored supporter id compared with == matches the stored tech pro id.
     */
    private boolean shouldSendToTechPro() {
        boolean isEnabled = ConfigurationManager.getInstance().get("Mobile_SendQuickQuestionEmailToTechPros", Boolean.class, false).booleanValue();
        boolean match = AppPreferences.getInstance(appContext).getSupporterId() == AppPreferences.getInstance(appContext).getTechProId();
        return isEnabled && match;
    }
}
