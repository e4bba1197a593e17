package com.quameto.android.pos.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quameto.android.pos.R;

import ernestoyaquello.com.verticalstepperform.VerticalStepperFormLayout;

import ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm;

import ernestoyaquello.com.verticalstepperform.utils.Animations;

import java.util.ArrayList;

/**
 * Step form that builds each step's views itself and overrides how steps open, complete and fail.
 * It is configured through Builder and takes effect only when Builder.init() runs.
 */
public class VerticalStepper extends VerticalStepperFormLayout {
    public VerticalStepper(Context context) {
        super(context);
    }

    public VerticalStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalStepper(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the views for one step, wires its header and continue button, and appends the step to
     * stepLayouts. Steps must be built in index order, because several lists here are filled by
     * position.
     */
    @Override
    protected LinearLayout createStepLayout(final int stepIndex) {
        LinearLayout step = generateStepLayout();
        LinearLayout circle = (LinearLayout) step.findViewById(R.id.circle);
        Drawable iconDrawable = ContextCompat.getDrawable(context, R.drawable.circle_step_done);
        // SRC_IN keeps the drawable's shape and replaces its colour with
        // stepNumberBackgroundColor, so one drawable serves any configured colour.
        iconDrawable.setColorFilter(new PorterDuffColorFilter(stepNumberBackgroundColor, PorterDuff.Mode.SRC_IN));
        circle.setBackground(iconDrawable);

        final TextView stepTitle = (TextView) step.findViewById(R.id.step_title);
        stepTitle.setText(steps.get(stepIndex));
        Log.i("COLOR", "C: "+stepTitleTextColor);
        stepTitle.setTextColor(stepTitleTextColor);
        stepTitle.setTextColor(getResources().getColor(R.color.header_help_color));
        // Inserting at stepIndex keeps stepsTitlesViews aligned with step numbers only while steps
        // are built 0, 1, 2, …
        stepsTitlesViews.add(stepIndex, stepTitle);

        TextView stepSubtitle = null;
        // The subtitles array may be shorter than the steps, or absent. Missing, null and empty
        // entries all count as "no subtitle".
        if (stepsSubtitles != null && stepIndex < stepsSubtitles.size()) {
            String subtitle = stepsSubtitles.get(stepIndex);
            if (subtitle != null && !subtitle.equals("")) {
                stepSubtitle = (TextView) step.findViewById(R.id.step_subtitle);
                stepSubtitle.setText(subtitle);
                stepSubtitle.setTextColor(stepSubtitleTextColor);
                stepSubtitle.setVisibility(View.VISIBLE);
            }
        }
        // A null entry is still added for steps without a subtitle, so position i in
        // stepsSubtitlesViews always belongs to step i.
        stepsSubtitlesViews.add(stepIndex, stepSubtitle);

        TextView stepNumber = (TextView) step.findViewById(R.id.step_number);
        // Step numbers shown to the user start at 1: step index 0 displays "1".
        stepNumber.setText(String.valueOf(stepIndex + 1));
        stepNumber.setTextColor(stepNumberTextColor);
        ((ImageView) step.findViewById(R.id.step_done)).setColorFilter(stepNumberTextColor);

        TextView errorMessage = (TextView) step.findViewById(R.id.error_message);
        ImageView errorIcon = (ImageView) step.findViewById(R.id.error_icon);
        errorMessage.setTextColor(errorMessageTextColor);
        errorIcon.setColorFilter(errorMessageTextColor);

        RelativeLayout header = (RelativeLayout) step.findViewById(R.id.step_header);
        // stepIndex is final, so each listener keeps the index of the step it was created for.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToStep(stepIndex, false);
            }
        });

        Button nextStepButton = (Button) step.findViewById(R.id.next_step);
        nextStepButton.setText(R.string.continuee);
        nextStepButton.setBackgroundColor(buttonBackgroundColor);
        nextStepButton.setTextColor(buttonTextColor);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last step this passes numberOfSteps, which is one past the highest step
                // index.
                goToStep(stepIndex + 1, false);
            }
        });

        stepLayouts.add(step);
        return step;
    }

    /**
     * Collapses one step: its body and continue-button container are hidden, with animation or
     * immediately. The header stays enabled only if the step is completed; otherwise it is
     * disabled.
     */
    protected void disableStepLayout(final int stepIndex, boolean animated) {
        LinearLayout step = stepLayouts.get(stepIndex);

        RelativeLayout headerLayout = (RelativeLayout) step.findViewById(R.id.step_header);
        ImageView done = (ImageView) headerLayout.findViewById(R.id.step_done);
        TextView number = (TextView) headerLayout.findViewById(R.id.step_number);
        LinearLayout nextStepButtonContainer = (LinearLayout) step.findViewById(R.id.next_step_button_container);
        RelativeLayout body = (RelativeLayout) step.findViewById(R.id.step_content);

        // Animations.slideUp animates the hiding; the else branch makes the views GONE at once,
        // with no animation.
        if (animated) {
            Animations.slideUp(nextStepButtonContainer);
            Animations.slideUp(body);
        } else {
            nextStepButtonContainer.setVisibility(View.GONE);
            body.setVisibility(View.GONE);
        }

        if (!completedSteps[stepIndex]) {
            disableStepHeader(step);
            done.setVisibility(View.INVISIBLE);
            number.setVisibility(View.VISIBLE);
        } else {
            enableStepHeader(step);
            done.setVisibility(View.INVISIBLE);
            number.setVisibility(View.VISIBLE);
        }

        // Collapsing a step can change whether its vertical connector line is needed, so that is
        // re-evaluated last.
        showVerticalLineInCollapsedStepIfNecessary(step);
    }

    /**
     * Expands one step: the header is enabled and the body and continue-button container become
     * visible. The connector line is then hidden if no longer needed.
     */
    protected void enableStepLayout(int stepIndex, boolean animated) {
        LinearLayout step = stepLayouts.get(stepIndex);

        RelativeLayout body = (RelativeLayout) step.findViewById(R.id.step_content);
        RelativeLayout headerLayout = (RelativeLayout) step.findViewById(R.id.step_header);
        ImageView done = (ImageView) headerLayout.findViewById(R.id.step_done);
        TextView number = (TextView) headerLayout.findViewById(R.id.step_number);
        LinearLayout nextStepButtonContainer = (LinearLayout) step.findViewById(R.id.next_step_button_container);

        enableStepHeader(step);
        if (animated) {
            Animations.slideDown(body);
            Animations.slideDown(nextStepButtonContainer);
        } else {
            body.setVisibility(View.VISIBLE);
            nextStepButtonContainer.setVisibility(View.VISIBLE);
        }

        if (!completedSteps[stepIndex] || activeStep == stepIndex) {
            done.setVisibility(View.INVISIBLE);
            number.setVisibility(View.VISIBLE);
        } else {
            done.setVisibility(View.INVISIBLE);
            number.setVisibility(View.VISIBLE);
        }

        hideVerticalLineInCollapsedStepIfNecessary(step);

    }

    /**
     * Copies every Builder setting onto this form. initStepperForm is called last, with the step
     * titles and subtitles, after all settings are assigned.
     */
    protected void initialiseVerticalStepperForm(Builder stepperFormInputs) {
        verticalStepperFormImplementation = stepperFormInputs.verticalStepperFormImplementation;
        activity = stepperFormInputs.activity;
        alphaOfDisabledElements = stepperFormInputs.alphaOfDisabledElements;
        stepNumberBackgroundColor = stepperFormInputs.stepNumberBackgroundColor;
        buttonBackgroundColor = stepperFormInputs.buttonBackgroundColor;
        buttonPressedBackgroundColor = stepperFormInputs.buttonPressedBackgroundColor;
        stepNumberTextColor = stepperFormInputs.stepNumberTextColor;
        stepTitleTextColor = stepperFormInputs.stepTitleTextColor;
        Log.i("COLOR", "C: "+stepTitleTextColor);
        stepSubtitleTextColor = stepperFormInputs.stepSubtitleTextColor;
        buttonTextColor = stepperFormInputs.buttonTextColor;
        buttonPressedTextColor = stepperFormInputs.buttonPressedTextColor;
        errorMessageTextColor = stepperFormInputs.errorMessageTextColor;
        displayBottomNavigation = stepperFormInputs.displayBottomNavigation;
        materialDesignInDisabledSteps = stepperFormInputs.materialDesignInDisabledSteps;
        hideKeyboard = stepperFormInputs.hideKeyboard;
        showVerticalLineWhenStepsAreCollapsed = stepperFormInputs.showVerticalLineWhenStepsAreCollapsed;
        initStepperForm(stepperFormInputs.steps, stepperFormInputs.stepsSubtitles);
    }

    /**
     * Makes stepNumber the active step. Every other step is collapsed and this one expanded,
     * animated unless immediately is true, and then the listener is told.
     */
    @Override
    protected void openStep(int stepNumber, boolean immediately) {
        // A negative stepNumber is ignored without any change.
        if (stepNumber >= 0 && stepNumber <= numberOfSteps) {
            activeStep = stepNumber;
            // The first step has no previous step, so the bottom "previous" button is disabled
            // there and enabled everywhere else.
            if(stepNumber==0){
                disablePreviousButtonInBottomNavigationLayout();
            } else {
                enablePreviousButtonInBottomNavigationLayout();
            }
            Log.i("openStep", "completedSteps[stepNumber]: "+completedSteps[stepNumber]+" # stepNumber: "+stepNumber + " # activeStep: "+ activeStep+" # numberOfSteps-1: "+(numberOfSteps-1));
            // The bottom "next" button is offered only for a step that is already completed and is
            // not the last one.
            if (completedSteps[stepNumber] && activeStep != numberOfSteps-1) {
                enableNextButtonInBottomNavigationLayout();
            } else {
                nextStepButton.setVisibility(View.INVISIBLE);
            }

            // Exactly one step ends up expanded. The animate flag is the inverse of immediately
            // for every step.
            for (int i = 0; i < numberOfSteps; i++) {
                if (i != stepNumber) {
                    disableStepLayout(i, !immediately);
                } else {
                    enableStepLayout(i, !immediately);
                }
            }

            scrollToActiveStep(!immediately);
            // The listener runs only after the layouts and scroll position reflect the new active
            // step.
            verticalStepperFormImplementation.onStepOpening(stepNumber);
            // This check runs after the listener callback, so the bottom "next" button is hidden
            // on the last step whatever happened earlier in this method.
            if(stepNumber == numberOfSteps-1){
                nextStepButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Marks a step completed. Its continue button is re-enabled at full opacity, any error text is
     * cleared and collapsed, and the progress display is refreshed.
     */
    @Override
    public void setStepAsCompleted(final int stepNumber) {
        completedSteps[stepNumber] = true;
        LinearLayout step = stepLayouts.get(stepNumber);

        RelativeLayout header = (RelativeLayout) step.findViewById(R.id.step_header);
        ImageView done = (ImageView) header.findViewById(R.id.step_done);
        TextView number = (TextView) header.findViewById(R.id.step_number);
        LinearLayout errorContainer = (LinearLayout) step.findViewById(R.id.error_container);
        TextView errorMessage = (TextView) errorContainer.findViewById(R.id.error_message);

        Button nextButton = (Button) step.findViewById(R.id.next_step);

        enableStepHeader(step);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
        if (stepNumber != activeStep) {
            done.setVisibility(View.INVISIBLE);
            number.setVisibility(View.VISIBLE);
        } else {
            if(stepNumber == numberOfSteps && stepNumber == numberOfSteps-1){
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                enableNextButtonInBottomNavigationLayout();
            }
        }
        Log.i("setStepAsCompleted", "stepNumber: "+stepNumber +" # numberOfSteps - 1: "+(numberOfSteps-1));
        // The last step's own continue button is hidden even when the step is completed.
        if(stepNumber == numberOfSteps-1){
            nextButton.setVisibility(View.INVISIBLE);
        }
        // The error text is emptied before its container collapses, so stale text cannot reappear
        // when the container is expanded again.
        errorMessage.setText("");
        Animations.slideUp(errorContainer);

        displayCurrentProgress();
    }

    /**
     * Marks a step uncompleted. Its continue button is disabled and dimmed to
     * alphaOfDisabledElements, and the progress display is refreshed.
     */
    @Override
    public void setStepAsUncompleted(final int stepNumber, String errorMessage) {
        completedSteps[stepNumber] = false;
        LinearLayout step = stepLayouts.get(stepNumber);
        RelativeLayout header = (RelativeLayout) step.findViewById(R.id.step_header);
        ImageView done = (ImageView) header.findViewById(R.id.step_done);
        TextView number = (TextView) header.findViewById(R.id.step_number);
        Button nextButton = (Button) step.findViewById(R.id.next_step);


        done.setVisibility(View.INVISIBLE);
        number.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        nextButton.setAlpha(alphaOfDisabledElements);
        if(stepNumber == activeStep){
            enableNextButtonInBottomNavigationLayout();
        } else {
            enableStepHeader(step);
        }

        displayCurrentProgress();
    }

    @Override
    protected void setUpSteps() {
        // A fresh list on every setup keeps stepLayouts.get(i) pointing at the layout for step i;
        // createStepLayout appends to this list.
        stepLayouts = new ArrayList<>();
        for (int i = 0; i < numberOfSteps; i++) {
            setUpStep(i);
        }
    }

    /**
     * Collects stepper settings with defaults. Nothing reaches the form until init() is called.
     */
    public static class Builder {
        protected VerticalStepper verticalStepperFormLayout;
        protected String[] steps;
        protected VerticalStepperForm verticalStepperFormImplementation;
        protected Activity activity;

        protected String[] stepsSubtitles = null;
        /**
         * 0.25 means disabled elements are drawn at a quarter of full opacity.
         */
        protected float alphaOfDisabledElements = 0.25f;
        /**
         * Color.rgb yields opaque ARGB ints. For example, rgb(63, 81, 181) is 0xFF3F51B5.
         */
        protected int stepNumberBackgroundColor = Color.rgb(63, 81, 181);
        protected int buttonBackgroundColor = Color.rgb(63, 81, 181);
        protected int buttonPressedBackgroundColor = Color.rgb(48, 63, 159);
        protected int stepNumberTextColor = Color.rgb(255, 255, 255);
        protected int stepTitleTextColor = Color.rgb(33, 33, 33);
        protected int stepSubtitleTextColor = Color.rgb(162, 162, 162);
        protected int buttonTextColor = Color.rgb(255, 255, 255);
        protected int buttonPressedTextColor = Color.rgb(255, 255, 255);
        protected int errorMessageTextColor = Color.rgb(175, 18, 18);
        protected boolean displayBottomNavigation = true;
        protected boolean materialDesignInDisabledSteps = false;
        protected boolean hideKeyboard = true;
        protected boolean showVerticalLineWhenStepsAreCollapsed = false;

        /**
         * Creates a Builder to create and initialize a StepperForm.
         * @param verticalStepperFormLayout The VerticalStepper instance.
         * @param steps A String array that will contain the steps in the correct order.
         * @param verticalStepperFormImplementation The implementation of the 'VerticalStepperForm'
         *                                          interface to be notified of the events
         *                                          produced by the stepper form.
         * @param activity The Activity that hosts the StepperForm.
         */
        protected Builder(VerticalStepper verticalStepperFormLayout, String[] steps,
                          VerticalStepperForm verticalStepperFormImplementation,
                          Activity activity) {
            this.verticalStepperFormLayout = verticalStepperFormLayout;
            this.steps = steps;
            this.verticalStepperFormImplementation = verticalStepperFormImplementation;
            this.activity = activity;
        }

        /**
         * Creates a Builder to create and initialize a StepperForm.
         * @param verticalStepperFormLayout The VerticalStepper instance.
         * @param steps A String array that will contain the steps in the correct order.
         * @param verticalStepperFormImplementation The implementation of the 'VerticalStepperForm'
         *                                          interface to be notified of the events
         *                                          produced by the stepper form.
         * @param activity The Activity that hosts the StepperForm.
         * @return The Builder instance to be able to set parameters.
         */
        public static Builder newInstance(VerticalStepper verticalStepperFormLayout, String[] steps,
                                          VerticalStepperForm verticalStepperFormImplementation,
                                          Activity activity) {
            return new Builder(verticalStepperFormLayout, steps, verticalStepperFormImplementation,
                    activity);
        }

        /**
         * Sets the array of steps subtitles.
         * @param stepsSubtitles The steps subtitles, in the correct order.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder stepsSubtitles(String[] stepsSubtitles) {
            this.stepsSubtitles = stepsSubtitles;
            return this;
        }

        /**
         * Sets the alpha of the disabled elements (by default, 0.25).
         * @param alphaOfDisabledElements The alpha of the disabled elements.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder alphaOfDisabledElements(float alphaOfDisabledElements) {
            this.alphaOfDisabledElements = alphaOfDisabledElements;
            return this;
        }

        /**
         * Sets the primary color of the stepper form
         * (used as the background color of the step-number circle and of the buttons).
         * @param primaryColor The background color of the step-number circle and the buttons.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder primaryColor(int primaryColor) {
            // Sets both the circle colour and the button colour. A later call to
            // stepNumberBackgroundColor or buttonBackgroundColor overrides one of them, so call
            // order matters.
            this.stepNumberBackgroundColor = primaryColor;
            this.buttonBackgroundColor = primaryColor;
            return this;
        }

        /**
         * Sets the primary dark color of the stepper form
         * (used as the background color of the buttons when they are pressed).
         * @param primaryDarkColor The background color of the buttons when they are pressed.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder primaryDarkColor(int primaryDarkColor) {
            this.buttonPressedBackgroundColor = primaryDarkColor;
            return this;
        }

        /**
         * Sets the background color of the step-number circle.
         * @param stepNumberBackgroundColor The background color of the step-number circle.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder stepNumberBackgroundColor(int stepNumberBackgroundColor) {
            this.stepNumberBackgroundColor = stepNumberBackgroundColor;
            return this;
        }

        /**
         * Sets the background color of the buttons.
         * @param buttonBackgroundColor The background color of the buttons.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder buttonBackgroundColor(int buttonBackgroundColor) {
            this.buttonBackgroundColor = buttonBackgroundColor;
            return this;
        }

        /**
         * Sets the background color of the buttons when pressed.
         * @param buttonPressedBackgroundColor The background color of the buttons when pressed.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder buttonPressedBackgroundColor(int buttonPressedBackgroundColor) {
            this.buttonPressedBackgroundColor = buttonPressedBackgroundColor;
            return this;
        }

        /**
         * Sets the color of the number that appears within the step-number circle.
         * @param stepNumberTextColor The color of the number that appears within
         *                            the step-number circle.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder stepNumberTextColor(int stepNumberTextColor) {
            this.stepNumberTextColor = stepNumberTextColor;
            return this;
        }

        /**
         * Sets the color of the step titles.
         * @param stepTitleTextColor The color of the step titles.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder stepTitleTextColor(int stepTitleTextColor) {
            this.stepTitleTextColor = stepTitleTextColor;
            Log.i("COLOR", "C: "+this.stepTitleTextColor);
            return this;
        }

        /**
         * Sets the color of the optional step subtitles.
         * @param stepSubtitleTextColor The color of the optional step subtitles.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder stepSubtitleTextColor(int stepSubtitleTextColor) {
            this.stepSubtitleTextColor = stepSubtitleTextColor;
            return this;
        }

        /**
         * Sets the color of the text in the buttons.
         * @param buttonTextColor The color of the text in the buttons.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder buttonTextColor(int buttonTextColor) {
            this.buttonTextColor = buttonTextColor;
            return this;
        }

        /**
         * Sets the color of the text in the buttons when pressed.
         * @param buttonPressedTextColor The color of the text in the buttons when pressed.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder buttonPressedTextColor(int buttonPressedTextColor) {
            this.buttonPressedTextColor = buttonPressedTextColor;
            return this;
        }

        /**
         * Sets the color of the error message.
         * @param errorMessageTextColor The color of the error message.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder errorMessageTextColor(int errorMessageTextColor) {
            this.errorMessageTextColor = errorMessageTextColor;
            return this;
        }

        /**
         * Sets whether the navigation bottom should be displayed or not.
         * @param displayBottomNavigation Whether the navigation bottom should be displayed or not.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder displayBottomNavigation(boolean displayBottomNavigation) {
            this.displayBottomNavigation = displayBottomNavigation;
            return this;
        }

        /**
         * Sets whether the material design should be followed in the disabled steps.
         * @param materialDesignInDisabledSteps Whether the material design should be followed
         *                                      in the disabled steps.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder materialDesignInDisabledSteps(boolean materialDesignInDisabledSteps) {
            this.materialDesignInDisabledSteps = materialDesignInDisabledSteps;
            return this;
        }

        /**
         * Sets whether the keyboard should be hidden.
         * @param hideKeyboard Whether the keyboard should be hidden.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder hideKeyboard(boolean hideKeyboard) {
            this.hideKeyboard = hideKeyboard;
            return this;
        }

        /**
         * Sets whether vertical line should still be displayed even if the step is collapsed.
         * @param showVerticalLineWhenStepsAreCollapsed Whether the vertical line should still be
         *                                              displayed or not.
         * @return The Builder instance to be able to chain methods.
         */
        public Builder showVerticalLineWhenStepsAreCollapsed(boolean showVerticalLineWhenStepsAreCollapsed) {
            this.showVerticalLineWhenStepsAreCollapsed = showVerticalLineWhenStepsAreCollapsed;
            return this;
        }

        /**
         * Initializes and loads the stepper form view containing the created steps.
         */
        public void init() {
            // Builder values are copied onto the layout at this point. Setter calls made after
            // init() do not reach the form.
            this.verticalStepperFormLayout.initialiseVerticalStepperForm(this);
        }
    }
}
