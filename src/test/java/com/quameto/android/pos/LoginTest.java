package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.quameto.android.pos.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void emptyUserNameIsRefused() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.sign_in_button).performClick();
        EditText user = activity.findViewById(R.id.username);
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(user.getError()));
    }
}
