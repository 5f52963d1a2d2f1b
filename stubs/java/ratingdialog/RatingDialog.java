// Stand-in for the rating dialog library WallpaperPreview shows (the served one needs the
// pre-AndroidX support library): a plain dialog built in code with a star bar. It shows only on
// the show() call whose count (kept in preferences) equals the builder's session number. A rating
// under the threshold asks for feedback and hands the text to the form listener; a rating at or
// over it opens the app's store listing.
package ratingdialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingDialog extends Dialog {
    private static final String PREFS = "RatingDialog";
    private static final String SESSION_COUNT = "session_count";

    private final Builder builder;

    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setContentView(buildContent());
    }

    private View buildContent() {
        final Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText("How was your experience with us?");
        root.addView(title);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        if (builder.ratingBarColor != 0) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(context.getColor(builder.ratingBarColor)));
        }
        root.addView(ratingBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText feedback = new EditText(context);
        feedback.setHint("Tell us what we can do better");
        feedback.setVisibility(View.GONE);
        root.addView(feedback);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final Button negative = new Button(context);
        negative.setText("Maybe later");
        final Button submit = new Button(context);
        submit.setText("Submit");
        submit.setVisibility(View.GONE);
        if (builder.negativeButtonTextColor != 0) {
            negative.setTextColor(context.getColor(builder.negativeButtonTextColor));
        }
        if (builder.positiveButtonTextColor != 0) {
            submit.setTextColor(context.getColor(builder.positiveButtonTextColor));
        }
        buttons.addView(negative);
        buttons.addView(submit);
        root.addView(buttons);

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.feedbackFormListener != null) {
                    builder.feedbackFormListener.onFormSubmitted(feedback.getText().toString());
                }
                dismiss();
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (rating >= builder.threshold) {
                    openStoreListing();
                    dismiss();
                } else {
                    ratingBar.setEnabled(false);
                    feedback.setVisibility(View.VISIBLE);
                    submit.setVisibility(View.VISIBLE);
                    negative.setText("Cancel");
                }
            }
        });
        return root;
    }

    private void openStoreListing() {
        Context context = getContext();
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Counts this call as a session; the dialog appears only on the session the builder names. */
    @Override
    public void show() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt(SESSION_COUNT, 0) + 1;
        prefs.edit().putInt(SESSION_COUNT, count).apply();
        if (count == builder.session) {
            super.show();
        }
    }

    public static class Builder {
        private final Context context;
        private float threshold;
        private int session = 1;
        private int negativeButtonTextColor;
        private int positiveButtonTextColor;
        private int ratingBarColor;
        private FeedbackFormListener feedbackFormListener;

        public interface FeedbackFormListener {
            void onFormSubmitted(String feedback);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        /** A colour resource id. */
        public Builder negativeButtonTextColor(int colorResId) {
            this.negativeButtonTextColor = colorResId;
            return this;
        }

        /** A colour resource id. */
        public Builder positiveButtonTextColor(int colorResId) {
            this.positiveButtonTextColor = colorResId;
            return this;
        }

        /** A colour resource id. */
        public Builder ratingBarColor(int colorResId) {
            this.ratingBarColor = colorResId;
            return this;
        }

        public Builder onFeedbackFormSubmit(FeedbackFormListener feedbackFormListener) {
            this.feedbackFormListener = feedbackFormListener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
