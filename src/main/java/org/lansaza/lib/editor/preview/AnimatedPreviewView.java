/*
 * Both feeds write into the render state that EditorModules shares with the editor and then call
 * update with their flags. The two enabled flags are kept across window attachment: the setters
 * register only while attached, onAttachedToWindow replays them and onDetachedFromWindow
 * unregisters without clearing them, so a reattached view resumes as before.
 */
package org.lansaza.lib.editor.preview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.visualizer.AndroidVisualizer;
import org.lansaza.lib.visualizer.Visualizer2;
import org.lansaza.lib.visualizer.VisualizerListener;

/**
 * A preview that also plays what moves with the device: with sensors on, the orientation feeds
 * the editor's render state (gyro angles) and the preset redraws; with the visualizer on, each
 * audio capture becomes the render state's visualizer value and the preset redraws.
 */
public class AnimatedPreviewView extends PreviewView implements SensorEventListener, VisualizerListener {

    /**
     * Scratch buffers reused on each sensor event: a 3 by 3 rotation matrix, then azimuth, pitch
     * and roll in radians.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private boolean sensorsEnabled;
    private boolean visualizerEnabled;

    public AnimatedPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSensorsEnabled(boolean sensorsEnabled) {
        this.sensorsEnabled = sensorsEnabled;
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager != null ? manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        // Without a rotation-vector sensor the flag is kept but nothing registers.
        if (sensor == null) {
            return;
        }
        // Unregistering first keeps repeated calls from adding the listener twice.
        manager.unregisterListener(this);
        if (sensorsEnabled && isAttachedToWindow()) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void setVisualizerEnabled(boolean visualizerEnabled) {
        this.visualizerEnabled = visualizerEnabled;
        // Removing first keeps repeated calls from adding this listener twice.
        AndroidVisualizer.removeListener(this);
        // Without the audio permission AndroidVisualizer drops the listener and nothing moves.
        if (visualizerEnabled && isAttachedToWindow()) {
            AndroidVisualizer.addListener(getContext(), this);
        }
        // Enabling redraws once even before any capture arrives or while detached.
        if (visualizerEnabled) {
            update(UpdateFlags.VISUALIZER_FLAGS);
        }
    }

    @Override
    public void onData(@NonNull Visualizer2 viz) {
        // The capture is stored in the shared render state before the redraw reads it.
        EditorModules.getInstance(getContext()).getRenderState().setVisualizerState(viz);
        update(UpdateFlags.VISUALIZER_FLAGS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setSensorsEnabled(sensorsEnabled);
        setVisualizerEnabled(visualizerEnabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (manager != null) {
            manager.unregisterListener(this);
        }
        AndroidVisualizer.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // getOrientation fills azimuth in index 0, pitch in 1 and roll in 2; they go to setCrop as
        // pitch, roll, 0 and azimuth.
        SensorManager.getOrientation(rotation, orientation);
        // The render state takes the tilts and the heading in degrees (see RenderState.setCrop).
        if (EditorModules.getInstance(getContext()).getRenderState().setCrop(
                (float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]),
                0f, (float) Math.toDegrees(orientation[0]))) {
            // The redraw happens only when setCrop returns true.
            update(UpdateFlags.GYRO_FLAGS);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
