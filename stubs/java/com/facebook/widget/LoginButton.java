// Stand-in for the Facebook SDK's LoginButton: a plain button with a word on it.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }
}
