/*
 * Receives a link URI when the activity resumes and copies it into static fields that MainActivity
 * reads. It then either finishes at once, if MainActivity has already run its onCreate, or starts
 * MainActivity and finishes.
 */
package com.telsanix.lms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class IntentActivity extends Activity
{
    public static String data;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("TAFFY", "IntentActivity OnCreate");
    }

    @ Override
    protected void onResume()
    {
        super.onResume();

        Log.d("TAFFY", "IntentActivity OnResume");
        if (getIntent() != null)
        {
            Log.d("TAFFY", "getIntent() is Not NULL");
            Uri uri = getIntent().getData();
            // Clearing the data means a later resume with this same intent finds no URI and does
            // nothing, so each link is copied only once.
            getIntent().setData(null);

            if (uri != null)
            {
                data = uri.toString();
                MainActivity.data = uri.toString();
                Log.d("TAFFY", "MainAtv-receivedata : " + uri.toString());
                if(MainActivity.isUnityActivated)
                {
                    finish();
                }
                else
                {
                    Intent mainAtv = new Intent(this, MainActivity.class);
	                startActivity(mainAtv);
                    finish();
                }
            }
        }
    }
}
