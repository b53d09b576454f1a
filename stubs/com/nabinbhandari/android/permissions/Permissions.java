/*
 * Stand-in for the runtime permissions helper, which no registry here serves: onGranted runs when
 * every permission is granted, else the missing ones are asked of the user through a headless
 * fragment, and onGranted runs once the user has allowed them all.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    public static void check(Context context, String[] permissions, String rationale, Object options, PermissionHandler handler) {
        List<String> missing = missing(context, permissions);
        if (missing.isEmpty()) {
            handler.onGranted();
        } else if (context instanceof FragmentActivity) {
            Request request = new Request();
            request.permissions = permissions;
            request.handler = handler;
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(request, null).commitNow();
            request.requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Asks for the missing permissions; FragmentActivity hands the user's answer back to it. */
    public static class Request extends Fragment {
        String[] permissions;
        PermissionHandler handler;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
            if (missing(getActivity(), permissions).isEmpty()) {
                handler.onGranted();
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
