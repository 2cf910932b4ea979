/*
 * Records one sensor reading as comma-separated values in a shared StringBuilder, then unregisters
 * itself and counts down a shared latch so a waiting thread can read the result.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.CountDownLatch;

/** Sensor event listener that collects data. */
public final class SensorValueCollector implements SensorEventListener {
  public final CountDownLatch latch;
  public final StringBuilder builder;
  public final SensorManager manager;

  public SensorValueCollector(StringBuilder builder, SensorManager manager, CountDownLatch latch) {
    this.builder = builder;
    this.manager = manager;
    this.latch = latch;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    for (int i = 0; i < event.values.length; i++) {
      builder.append(event.values[i]);
      // The separator goes only between values, so readings 1.0, 2.0, 3.0 become 1.0,2.0,3.0 with
      // no trailing comma.
      if (i < event.values.length - 1) {
        builder.append(",");
      }
    }
    // Unregistering after the first event keeps later events from appending a second reading.
    manager.unregisterListener(this);
    latch.countDown();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
