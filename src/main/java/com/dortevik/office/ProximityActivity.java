/*
 * Base activity that turns the screen off while the proximity sensor is covered. onCreate finds
 * the proximity sensor and creates a proximity wake lock. Subclasses call registerSensor to
 * acquire the lock and start listening, call unregisterSensor to undo both, and read
 * mIsProximityActive, which onSensorChanged keeps current.
 */
package com.dortevik.office;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.utilities.OomaLog;

import java.lang.reflect.Field;

public class ProximityActivity extends BaseActivity implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;

    private PowerManager.WakeLock mWakeLock;
    protected boolean mIsProximityActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without a proximity sensor. Both register and unregister then
        // skip the listener and only handle the wake lock.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Fallback level used when the PowerManager constant can't be read by reflection. The
        // lookup overwrites it when the field exists.
        int field = 0x00000020;
        try {
            Field f = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            field = f.getInt(null);
        } catch (Throwable e) {
            OomaLog.e("Cannot get proximity setting");
        }

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(field, getLocalClassName());
    }

    protected void registerSensor() {
        // isHeld prevents repeated calls from acquiring the reference-counted lock more than once,
        // since each acquire would need its own release.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @SuppressLint("NewApi")
    protected void unregisterSensor() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            // With this flag, the screen stays off until the sensor no longer reports an object
            // nearby.
            mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
        
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }        
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // True only for a reported distance of exactly 0. Any non-zero reading counts as clear.
        mIsProximityActive = (event.values[0] == 0);
    }
}
