// Stand-in for the listener interface of the VerticalStepperForm library 0.9.x
// (ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm), which no registry serves.
// Written from the app's use of it (ui/VerticalStepper): the form asks it for each step's content
// and tells it which step is being opened.
package ernestoyaquello.com.verticalstepperform.interfaces;

import android.view.View;

public interface VerticalStepperForm {

    /** Returns the view shown as the body of step stepNumber. */
    View createStepContentView(int stepNumber);

    /** Called once step stepNumber is open; stepNumber equals the step count after the last step. */
    void onStepOpening(int stepNumber);
}
