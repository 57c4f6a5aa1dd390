/*
 * Turns an accelerometer shake into a feedback prompt. registerShakeListener stores a context and
 * starts listening. The first shake shows a dialog whose send button opens an email composer.
 * Listening stops after that shake or on unregisterShakeListener. The stored context must be able
 * to host a dialog.
 */
package com.brivelin.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.brivelin.lib.R;
import com.brivelin.utils.ShakeEventListener;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class ShakeController
{
    private ShakeEventListener mSensorListener;
    private SensorManager mSensorManager;

    private Context context;

    /**
     * Each registration builds a new listener and registers it at UI sensor rate against the
     * default accelerometer.
     */
    private void setupShakeListener()
    {
        mSensorListener = new ShakeEventListener();

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);

        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener()
        {
            @Override
            public void onShake()
            {
                // A shake that arrives after unregisterShakeListener has cleared the context is
                // ignored.
                if (context != null)
                {
                    new AlertDialog.Builder(context).setTitle(R.string.shake_to_feedback_title)
                            .setMessage(R.string.shake_to_feedback_text)
                            .setNegativeButton(R.string.shake_to_feedback_dismiss_button,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    })
                            .setPositiveButton(R.string.shake_to_feedback_send_button,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            MixpanelProvider.getAndroid(context).
                                                    trackEvent("menu_feedback_click",
                                                            "From", "Shake");
                                            onSendFeedBack();
                                        }
                                    })
                            .show();
                    // Unregistering once the dialog is shown gives one prompt per registration; a
                    // later shake needs a new registerShakeListener call.
                    mSensorManager.unregisterListener(mSensorListener);
                }
            }
        });
    }
    public void registerShakeListener(Context context)
    {
        this.context = context;
        setupShakeListener();
    }

    /**
     * Works before any registration because the sensor manager is still null then and is skipped.
     * Clearing the context makes a late shake do nothing.
     */
    public void unregisterShakeListener()
    {
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(mSensorListener);
        }
        context = null;
    }

    /**
     * The message/rfc822 type steers resolution toward email apps, and the subject marks the
     * feedback as coming from a shake. Any failure, such as no app handling the intent, is caught
     * and shown as a short toast.
     */
    public void onSendFeedBack()
    {
        try
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                    {"support@feedback.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_feedback_subject_shake));
            context.startActivity(emailIntent);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            Toast.makeText(context, context.getString(R.string.action_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
