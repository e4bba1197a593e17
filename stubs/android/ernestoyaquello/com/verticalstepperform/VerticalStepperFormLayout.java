// Stand-in for the base view of the VerticalStepperForm library 0.9.x
// (ernestoyaquello.com.verticalstepperform.VerticalStepperFormLayout), which no registry serves.
// Written from its one user, the app's ui/VerticalStepper: a vertical LinearLayout holding a
// scrollable list of steps (header with number circle and title, error row, content, continue
// button) and an optional bottom bar (previous / next / progress). The step views are built in code
// and carry the ids the app reads through its R (R.id.step_header, step_title, ...), which stand for
// the library's own step layout resources.
package ernestoyaquello.com.verticalstepperform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quameto.android.pos.R;

import ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerticalStepperFormLayout extends LinearLayout {

    private static final Object VERTICAL_LINE_TAG = "vertical_line";

    protected Context context;
    protected Activity activity;
    protected VerticalStepperForm verticalStepperFormImplementation;

    protected List<String> steps;
    protected List<String> stepsSubtitles;
    protected int numberOfSteps;
    /** One slot per step plus one for the position after the last step. */
    protected boolean[] completedSteps;
    protected int activeStep = 0;

    protected List<LinearLayout> stepLayouts;
    protected List<TextView> stepsTitlesViews;
    protected List<TextView> stepsSubtitlesViews;

    protected ImageButton previousStepButton;
    protected ImageButton nextStepButton;
    protected ProgressBar progressBar;

    protected float alphaOfDisabledElements = 0.25f;
    protected int stepNumberBackgroundColor = Color.rgb(63, 81, 181);
    protected int buttonBackgroundColor = Color.rgb(63, 81, 181);
    protected int buttonPressedBackgroundColor = Color.rgb(48, 63, 159);
    protected int stepNumberTextColor = Color.WHITE;
    protected int stepTitleTextColor = Color.rgb(33, 33, 33);
    protected int stepSubtitleTextColor = Color.rgb(162, 162, 162);
    protected int buttonTextColor = Color.WHITE;
    protected int buttonPressedTextColor = Color.WHITE;
    protected int errorMessageTextColor = Color.rgb(175, 18, 18);
    protected boolean displayBottomNavigation = true;
    protected boolean materialDesignInDisabledSteps = false;
    protected boolean hideKeyboard = true;
    protected boolean showVerticalLineWhenStepsAreCollapsed = false;

    private ScrollView stepsScrollView;
    private LinearLayout content;

    public VerticalStepperFormLayout(Context context) {
        super(context);
        init(context);
    }

    public VerticalStepperFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VerticalStepperFormLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
    }

    /** Builds the form for the given step titles (and optional subtitles) and opens the first step. */
    protected void initStepperForm(String[] stepsTitles, String[] stepsSubtitles) {
        steps = new ArrayList<>(Arrays.asList(stepsTitles));
        this.stepsSubtitles = stepsSubtitles == null ? null : new ArrayList<>(Arrays.asList(stepsSubtitles));
        numberOfSteps = steps.size();
        completedSteps = new boolean[numberOfSteps + 1];
        activeStep = 0;
        stepLayouts = new ArrayList<>();
        stepsTitlesViews = new ArrayList<>();
        stepsSubtitlesViews = new ArrayList<>();

        removeAllViews();
        stepsScrollView = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        stepsScrollView.addView(content, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(stepsScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(createBottomNavigation());

        setUpSteps();
        displayCurrentProgress();
        openStep(0, true);
    }

    private LinearLayout createBottomNavigation() {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setVisibility(displayBottomNavigation ? VISIBLE : GONE);

        previousStepButton = new ImageButton(context);
        previousStepButton.setImageResource(android.R.drawable.arrow_up_float);
        previousStepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStep(activeStep - 1, false);
            }
        });
        nextStepButton = new ImageButton(context);
        nextStepButton.setImageResource(android.R.drawable.arrow_down_float);
        nextStepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStep(activeStep + 1, false);
            }
        });
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(numberOfSteps);

        bar.addView(previousStepButton);
        bar.addView(nextStepButton);
        LayoutParams progressParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        progressParams.setMargins(dp(8), 0, dp(8), 0);
        bar.addView(progressBar, progressParams);
        return bar;
    }

    protected void setUpSteps() {
        stepLayouts = new ArrayList<>();
        for (int i = 0; i < numberOfSteps; i++) {
            setUpStep(i);
        }
    }

    /** Creates the layout of one step, puts the listener's content view in it and adds it to the form. */
    protected void setUpStep(int stepNumber) {
        LinearLayout stepLayout = createStepLayout(stepNumber);
        RelativeLayout stepContent = (RelativeLayout) stepLayout.findViewById(R.id.step_content);
        View stepContentView = verticalStepperFormImplementation != null
                ? verticalStepperFormImplementation.createStepContentView(stepNumber) : null;
        if (stepContentView != null) {
            stepContent.addView(stepContentView);
        }
        // Every step starts collapsed; openStep expands the active one.
        stepContent.setVisibility(GONE);
        stepLayout.findViewById(R.id.next_step_button_container).setVisibility(GONE);
        stepLayout.findViewById(R.id.error_container).setVisibility(GONE);
        if (stepNumber == numberOfSteps - 1) {
            stepLayout.findViewWithTag(VERTICAL_LINE_TAG).setVisibility(INVISIBLE);
        }
        content.addView(stepLayout);
    }

    protected LinearLayout createStepLayout(final int stepNumber) {
        LinearLayout step = generateStepLayout();
        TextView title = (TextView) step.findViewById(R.id.step_title);
        title.setText(steps.get(stepNumber));
        stepsTitlesViews.add(stepNumber, title);
        // The library fills in and shows the subtitle given to initStepperForm; this stub stores
        // null here for every step and leaves the subtitle view hidden, so subtitles are never
        // displayed.
        stepsSubtitlesViews.add(stepNumber, null);
        ((TextView) step.findViewById(R.id.step_number)).setText(String.valueOf(stepNumber + 1));
        step.findViewById(R.id.step_header).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStep(stepNumber, false);
            }
        });
        step.findViewById(R.id.next_step).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStep(stepNumber + 1, false);
            }
        });
        stepLayouts.add(step);
        return step;
    }

    /**
     * Builds the empty views of one step: header (number circle with number and done icon, title,
     * subtitle), then a row with the vertical connector line and a column holding the error row,
     * the content area and the continue button.
     */
    protected LinearLayout generateStepLayout() {
        LinearLayout step = new LinearLayout(context);
        step.setOrientation(VERTICAL);

        RelativeLayout header = new RelativeLayout(context);
        header.setId(R.id.step_header);
        header.setPadding(0, dp(8), 0, dp(8));

        // The library paints the number circle in stepNumberBackgroundColor; here the circle gets
        // no background at all, and the pressed button colours are never applied either.
        LinearLayout circle = new LinearLayout(context);
        circle.setId(R.id.circle);
        circle.setGravity(Gravity.CENTER);
        TextView number = new TextView(context);
        number.setId(R.id.step_number);
        number.setTextColor(stepNumberTextColor);
        number.setGravity(Gravity.CENTER);
        ImageView done = new ImageView(context);
        done.setId(R.id.step_done);
        done.setImageResource(android.R.drawable.checkbox_on_background);
        done.setVisibility(GONE);
        circle.addView(number);
        circle.addView(done, new LayoutParams(dp(20), dp(20)));
        header.addView(circle, new RelativeLayout.LayoutParams(dp(32), dp(32)));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setId(R.id.step_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(stepTitleTextColor);
        TextView subtitle = new TextView(context);
        subtitle.setId(R.id.step_subtitle);
        subtitle.setTextColor(stepSubtitleTextColor);
        subtitle.setVisibility(GONE);
        titles.addView(title);
        titles.addView(subtitle);
        RelativeLayout.LayoutParams titlesParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titlesParams.addRule(RelativeLayout.RIGHT_OF, R.id.circle);
        titlesParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titlesParams.leftMargin = dp(16);
        header.addView(titles, titlesParams);
        step.addView(header);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        View line = new View(context);
        line.setTag(VERTICAL_LINE_TAG);
        line.setBackgroundColor(Color.LTGRAY);
        LayoutParams lineParams = new LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT);
        lineParams.setMargins(dp(16), 0, dp(31), 0);
        row.addView(line, lineParams);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        LinearLayout errorContainer = new LinearLayout(context);
        errorContainer.setId(R.id.error_container);
        errorContainer.setOrientation(HORIZONTAL);
        errorContainer.setGravity(Gravity.CENTER_VERTICAL);
        ImageView errorIcon = new ImageView(context);
        errorIcon.setId(R.id.error_icon);
        errorIcon.setImageResource(android.R.drawable.ic_dialog_alert);
        errorIcon.setColorFilter(errorMessageTextColor);
        TextView errorMessage = new TextView(context);
        errorMessage.setId(R.id.error_message);
        errorMessage.setTextColor(errorMessageTextColor);
        errorContainer.addView(errorIcon, new LayoutParams(dp(16), dp(16)));
        errorContainer.addView(errorMessage);
        column.addView(errorContainer);

        RelativeLayout stepContent = new RelativeLayout(context);
        stepContent.setId(R.id.step_content);
        column.addView(stepContent, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout nextStepButtonContainer = new LinearLayout(context);
        nextStepButtonContainer.setId(R.id.next_step_button_container);
        Button nextStep = new Button(context);
        nextStep.setId(R.id.next_step);
        nextStep.setBackgroundColor(buttonBackgroundColor);
        nextStep.setTextColor(buttonTextColor);
        nextStepButtonContainer.addView(nextStep);
        column.addView(nextStepButtonContainer);

        row.addView(column, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        step.addView(row);
        return step;
    }

    /**
     * Opens step stepNumber (or the position after the last step) if it is not already the active
     * one and every step before it is completed.
     */
    public void goToStep(int stepNumber, boolean smoothieScroll) {
        if (stepNumber < 0 || stepNumber > numberOfSteps || stepNumber == activeStep) {
            return;
        }
        for (int i = 0; i < stepNumber; i++) {
            if (!completedSteps[i]) {
                return;
            }
        }
        if (hideKeyboard) {
            hideSoftKeyboard();
        }
        openStep(stepNumber, smoothieScroll);
    }

    private void hideSoftKeyboard() {
        Activity host = activity != null ? activity : (context instanceof Activity ? (Activity) context : null);
        if (host != null && host.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(host.getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void openStep(int stepNumber, boolean smoothieScroll) {
        if (stepNumber < 0 || stepNumber > numberOfSteps) {
            return;
        }
        // The library also enables or disables the bottom bar's previous and next buttons here to
        // match the new step; this stub leaves both buttons enabled, and only the checks in
        // goToStep stop a move out of range or past an uncompleted step.
        activeStep = stepNumber;
        for (int i = 0; i < numberOfSteps; i++) {
            if (i == stepNumber) {
                enableStepLayout(i, smoothieScroll);
            } else {
                disableStepLayout(i, smoothieScroll);
            }
        }
        scrollToActiveStep(smoothieScroll);
        if (verticalStepperFormImplementation != null) {
            verticalStepperFormImplementation.onStepOpening(stepNumber);
        }
    }

    protected void enableStepLayout(int stepNumber, boolean smoothieScroll) {
        LinearLayout step = stepLayouts.get(stepNumber);
        enableStepHeader(step);
        // The library slides a step's content open and closed when smoothieScroll is set; this
        // stub changes visibility at once, and the flag only chooses between smooth and instant
        // scrolling in scrollToActiveStep.
        step.findViewById(R.id.step_content).setVisibility(VISIBLE);
        step.findViewById(R.id.next_step_button_container).setVisibility(VISIBLE);
        hideVerticalLineInCollapsedStepIfNecessary(step);
    }

    protected void disableStepLayout(int stepNumber, boolean smoothieScroll) {
        LinearLayout step = stepLayouts.get(stepNumber);
        step.findViewById(R.id.step_content).setVisibility(GONE);
        step.findViewById(R.id.next_step_button_container).setVisibility(GONE);
        if (completedSteps[stepNumber]) {
            enableStepHeader(step);
        } else {
            disableStepHeader(step);
        }
        showVerticalLineInCollapsedStepIfNecessary(step);
    }

    public void setStepAsCompleted(int stepNumber) {
        // The library also enables the step's continue button, shows its done mark in place of the
        // number and clears any error message; this stub only records the step and updates the
        // progress bar, so an error row shown by setStepAsUncompleted stays visible.
        completedSteps[stepNumber] = true;
        displayCurrentProgress();
    }

    public void setStepAsUncompleted(int stepNumber, String errorMessage) {
        completedSteps[stepNumber] = false;
        if (errorMessage != null && !errorMessage.isEmpty()) {
            LinearLayout step = stepLayouts.get(stepNumber);
            ((TextView) step.findViewById(R.id.error_message)).setText(errorMessage);
            step.findViewById(R.id.error_container).setVisibility(VISIBLE);
        }
        displayCurrentProgress();
    }

    protected void enableStepHeader(LinearLayout stepLayout) {
        View header = stepLayout.findViewById(R.id.step_header);
        header.setEnabled(true);
        header.setAlpha(1f);
        stepLayout.findViewById(R.id.circle).setAlpha(1f);
        stepLayout.findViewById(R.id.step_title).setAlpha(1f);
    }

    /**
     * Dims a step that cannot be opened yet: the whole header, or with materialDesignInDisabledSteps
     * only its number circle and title.
     */
    protected void disableStepHeader(LinearLayout stepLayout) {
        View header = stepLayout.findViewById(R.id.step_header);
        header.setEnabled(false);
        if (materialDesignInDisabledSteps) {
            stepLayout.findViewById(R.id.circle).setAlpha(alphaOfDisabledElements);
            stepLayout.findViewById(R.id.step_title).setAlpha(alphaOfDisabledElements);
        } else {
            header.setAlpha(alphaOfDisabledElements);
        }
    }

    /** For a collapsed step: keeps a short connector line to the next step if so configured. */
    protected void showVerticalLineInCollapsedStepIfNecessary(LinearLayout stepLayout) {
        View line = stepLayout.findViewWithTag(VERTICAL_LINE_TAG);
        line.setMinimumHeight(showVerticalLineWhenStepsAreCollapsed ? dp(16) : 0);
    }

    /** For an expanded step: the connector line only runs along the step's own body. */
    protected void hideVerticalLineInCollapsedStepIfNecessary(LinearLayout stepLayout) {
        View line = stepLayout.findViewWithTag(VERTICAL_LINE_TAG);
        line.setMinimumHeight(0);
    }

    protected void enablePreviousButtonInBottomNavigationLayout() {
        previousStepButton.setEnabled(true);
        previousStepButton.setAlpha(1f);
    }

    protected void disablePreviousButtonInBottomNavigationLayout() {
        previousStepButton.setEnabled(false);
        previousStepButton.setAlpha(alphaOfDisabledElements);
    }

    protected void enableNextButtonInBottomNavigationLayout() {
        nextStepButton.setVisibility(VISIBLE);
        nextStepButton.setEnabled(true);
        nextStepButton.setAlpha(1f);
    }

    protected void scrollToActiveStep(final boolean smoothScroll) {
        if (activeStep < 0 || activeStep >= stepLayouts.size()) {
            return;
        }
        final View step = stepLayouts.get(activeStep);
        stepsScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (smoothScroll) {
                    stepsScrollView.smoothScrollTo(0, step.getTop());
                } else {
                    stepsScrollView.scrollTo(0, step.getTop());
                }
            }
        });
    }

    /** Shows on the bottom bar how many steps are completed. */
    protected void displayCurrentProgress() {
        int completed = 0;
        for (int i = 0; i < numberOfSteps; i++) {
            if (completedSteps[i]) {
                completed++;
            }
        }
        progressBar.setProgress(completed);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
