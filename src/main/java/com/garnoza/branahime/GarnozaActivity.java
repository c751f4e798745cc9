/*
 * Serves as the settings screen of an input method. onCreate places a new h_2 into the main
 * content area and wires four buttons to onClick. The buttons open the system input method
 * settings, open subtype settings aimed at this package's enabled input method, request
 * RECORD_AUDIO, or show the input method picker. The audio request uses request code 1, and
 * onRequestPermissionsResult reacts only to that code by toasting the outcome.
 */
package com.garnoza.branahime;

import Q.L_2;
import Q.u_2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import e0.h_2;

import h.m_2;
import h.n_2;
import h.o_2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import t.a;
import t.c_2;
import t.d_2;
import t.g_2;

import u.e_2;

public class GarnozaActivity extends o_2 implements View.OnClickListener {
    public GarnozaActivity() {
        e.b.b("androidx:appcompat", new m_2(this));
        g(new n_2(this));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The transaction is built and finished with d(false) before setContentView, so h_2 is
        // queued against R.id.main_content before the layout holding that id exists.
        L_2 fragmentManager = ((u_2) n_3.b).o;
        Q.a transaction = new Q.a(fragmentManager);
        transaction.e(R.id.main_content, new h_2(), null, 2);
        transaction.d(false);
        setContentView(R.layout.activity_garnoza);
        ((Button) findViewById(R.id.button_1)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_2)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_3)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_4)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each of the button_3 and button_4 branches returns on its own, and an unknown id also
        // returns, so only button_1 and button_2 fall through to the shared startActivity at the
        // end.
        int id = view.getId();
        if (id != R.id.button_1) {
            if (id != R.id.button_2) {
                if (id != R.id.button_3) {
                    if (id == R.id.button_4) {
                        // Any exception from the lookup or the picker is swallowed, so the tap
                        // does nothing instead of crashing; a null manager also just returns.
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                            if (inputMethodManager != null) {
                                inputMethodManager.showInputMethodPicker();
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    // When e_2.a returns zero, the toast asks the user to install first and no
                    // permission request is made.
                    if (e_2.a(this) == 0) {
                        Toast.makeText(this, R.string.garnoza_install_first, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int i = g_2.b;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Show a hint if the system suggests explaining why the permission is needed
                    rationale:
                    {
                        if (sdkInt >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS",
                                "android.permission.RECORD_AUDIO")) {
                            boolean showRationale;
                            // The helper that answers "should show rationale" is picked by SDK
                            // level: 32 and up use t.e_2, exactly 31 uses d_2, and 23 to 30 use
                            // c_2. Below 23 the block is left without any check, so no hint toast
                            // can appear there.
                            if (sdkInt >= 32) {
                                showRationale = t.e_2.a(this, "android.permission.RECORD_AUDIO");
                            } else if (sdkInt == 31) {
                                showRationale = d_2.b(this, "android.permission.RECORD_AUDIO");
                            } else {
                                if (sdkInt < 23) {
                                    break rationale;
                                }
                                showRationale = c_2.c(this, "android.permission.RECORD_AUDIO");
                            }
                            if (showRationale) {
                                Toast.makeText(this, R.string.garnoza_permission_to_record, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // The request list holds one entry, and an empty entry is rejected with
                    // IllegalArgumentException before anything is requested.
                    String[] strArr = {"android.permission.RECORD_AUDIO"};
                    HashSet<Integer> hashSet = new HashSet<>();
                    if (TextUtils.isEmpty(strArr[0])) {
                        throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(strArr)
                                + " must not contain null or empty values");
                    }
                    // Notification permission does not exist before API 33
                    if (sdkInt < 33 && TextUtils.equals(strArr[0], "android.permission.POST_NOTIFICATIONS")) {
                        hashSet.add(0);
                    }
                    // For RECORD_AUDIO the set stays empty, so size is 0 and strArr2 is the same
                    // array as strArr. Only a POST_NOTIFICATIONS entry below SDK 33 would give
                    // size 1, and that case returns at 124 with nothing requested.
                    int size = hashSet.size();
                    String[] strArr2;
                    if (size > 0) {
                        strArr2 = new String[1 - size];
                    } else {
                        strArr2 = strArr;
                    }
                    if (size > 0) {
                        if (size == 1) {
                            return;
                        }
                        if (!hashSet.contains(0)) {
                            strArr2[0] = strArr[0];
                        }
                    }
                    // From SDK 23 the request goes through c_2.b with request code 1, which
                    // onRequestPermissionsResult matches. Older levels post a(this, strArr2) to
                    // the main looper instead.
                    if (sdkInt >= 23) {
                        c_2.b(this, strArr, 1);
                        return;
                    } else {
                        new Handler(Looper.getMainLooper()).post(new a(this, strArr2));
                        return;
                    }
                }
            } else {
                intent = new Intent("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
                List<InputMethodInfo> enabledInputMethodList = ((InputMethodManager) getSystemService("input_method")).getEnabledInputMethodList();
                // Each enabled input method whose package matches this app overwrites the extra,
                // so the last match wins. With no match, the intent carries no input_method_id.
                for (int i2 = 0; i2 < enabledInputMethodList.size(); i2++) {
                    InputMethodInfo inputMethodInfo = enabledInputMethodList.get(i2);
                    if (getPackageName().equals(inputMethodInfo.getPackageName())) {
                        intent.putExtra("input_method_id", inputMethodInfo.getId());
                    }
                }
                // The title extra is passed as a resource id int, not as resolved text.
                intent.putExtra("android.intent.extra.TITLE", (int) R.string.garnoza_choose_language);
            }
        } else {
            intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
            intent.setFlags(268435456);
        }
        startActivity(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Only request code 1 is handled. An empty result array or a first result other than 0
        // (granted) shows the failure toast.
        if (i == 1) {
            Toast.makeText(this, (iArr.length <= 0 || iArr[0] != 0) ? R.string.garnoza_permission_failed : R.string.garnoza_permission_granted, Toast.LENGTH_SHORT).show();
        }
    }
}
