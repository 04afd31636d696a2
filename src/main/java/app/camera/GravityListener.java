/*
 * Turns sensor samples into a physical orientation and a level indicator kept on a
 * CameraSessionBase controller. Accelerometer samples are smoothed into the controller's pitch,
 * roll and lastGravity fields. Samples from any other sensor are used raw and store their
 * timestamp in startTime. The resulting vector in units of g drives a debounced orientation state
 * in memoryMonitor; when that state changes, it is logged and sent as rotation to the viewfinder
 * and frameSink. When levelEnabled is set, metadataBuilder.counter holds a hysteresis state (0
 * none, 1 roll, 2 flat) used to build the LevelIndicator that is stored in frameProcessor and
 * passed to the viewfinder.
 */
package app.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Locale;

/** Converts filtered gravity samples into level UI and physical capture orientation. */
public final class GravityListener implements SensorEventListener
{
	public final CameraSessionBase controller;

	public GravityListener(CameraSessionBase controller)
	{
		this.controller = controller;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Samples are ignored unless the camera is open and the sensors are registered
		// (focusLocked); a null event is dropped before its fields are read.
		if (!controller.isCameraOpen || !controller.focusLocked || event == null) return;
		
		float[] values = event.values;
		// All three axes are read below, so a shorter value array is dropped.
		if (values.length < 3) return;
		
		float currentValX = values[0];
		float currentValY = values[1];
		float currentValZ = values[2];
		
		Sensor sensor = event.sensor;
		if (sensor != null && sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			if (!CameraSessionBase.isGravityPlausible(currentValX, currentValY, currentValZ)) return;
			long timestamp = event.timestamp;
			long startTime = controller.startTime;
			if (startTime > 0)
			{
				if (timestamp <= startTime) return;
				// Event timestamps are in nanoseconds, so this is 0.5 s. While the other sensor
				// keeps reporting, startTime keeps advancing, and accelerometer samples are used
				// only after that sensor has been silent for half a second.
				if (timestamp - startTime < 500_000_000L) return;
			}
			
			// torchOn acts as the flag that the filter has been seeded: the first accepted sample
			// is copied directly, and later ones are blended.
			if (!controller.torchOn)
			{
				controller.pitch = currentValX;
				controller.roll = currentValY;
				controller.lastGravity = currentValZ;
				controller.torchOn = true;
			}
			else
			{
				float alpha = 0.2f;
				// Exponential smoothing with weight 0.2 on the new sample. From 0.0, a reading of
				// 9.8 gives 1.96, then 3.528 on a second equal reading.
				controller.pitch = (alpha * currentValX) + ((1.0f - alpha) * controller.pitch);
				controller.roll = (alpha * currentValY) + ((1.0f - alpha) * controller.roll);
				controller.lastGravity = (alpha * currentValZ) + ((1.0f - alpha) * controller.lastGravity);
			}
			
			// From here on, the smoothed values replace the raw accelerometer reading.
			currentValX = controller.pitch;
			currentValY = controller.roll;
			currentValZ = controller.lastGravity;
		}
		else
		{
			if (!CameraSessionBase.isGravityPlausible(currentValX, currentValY, currentValZ)) return;
			controller.startTime = event.timestamp;
		}
		
		// The vector is negated and divided by standard gravity (9.80665), so a raw 9.80665
		// becomes -1.0 g.
		double gx = -currentValX / SensorManager.GRAVITY_EARTH;
		double gy = -currentValY / SensorManager.GRAVITY_EARTH;
		double gz = -currentValZ / SensorManager.GRAVITY_EARTH;
		FrameTuning memoryMonitor = controller.memoryMonitor;
		int previous = memoryMonitor.mode;
		int next;
		
		// Non-finite input resets the candidate run and keeps the current mode.
		if (!Double.isFinite(gx) || !Double.isFinite(gy))
		{
			memoryMonitor.index = 0;
			memoryMonitor.count = 0;
			next = memoryMonitor.mode;
		}
		else
		{
			// An in-plane component below lowThreshold means gravity lies mostly along z, so the
			// mode is kept and the candidate run is reset.
			double gl1 = Math.hypot(gx, gy);
			double t1 = memoryMonitor.lowThreshold;
			if (gl1 < t1)
			{
				memoryMonitor.index = 0;
				memoryMonitor.count = 0;
				next = memoryMonitor.mode;
			}
			else
			{
				double gl2 = Math.abs(gx);
				double gl3 = Math.abs(gy);
				double t2 = memoryMonitor.highThreshold;
				int detected;
				// One axis must beat the other by highThreshold to count. With a threshold of 0.2,
				// gx = 0.9 and gy = 0.1 gives 0.9 >= 0.3, so the result is 4 because gx is
				// positive.
				if (gl2 >= (gl3 + t2))
				{
					detected = gx > 0.0 ? 4 : 3;
				}
				else if (gl3 >= (gl2 + t2))
				{
					detected = gy > 0.0 ? 2 : 1;
				}
				else
				{
					detected = -1;
				}
				// No dominant axis, or a detection equal to the current mode, clears the pending
				// candidate.
				if (detected < 0)
				{
					memoryMonitor.index = 0;
					memoryMonitor.count = 0;
					next = memoryMonitor.mode;
				}
				else if (detected == memoryMonitor.mode)
				{
					memoryMonitor.index = 0;
					memoryMonitor.count = 0;
					next = memoryMonitor.mode;
				}
				else
				{
					// index holds the candidate and count holds its consecutive hits. With
					// windowSize 3, three samples in a row of the same new code switch the mode,
					// and any other code in between restarts the count at 1.
					if (detected == memoryMonitor.index)
					{
						memoryMonitor.count++;
					}
					else
					{
						memoryMonitor.index = detected;
						memoryMonitor.count = 1;
					}
					if (memoryMonitor.count >= memoryMonitor.windowSize)
					{
						memoryMonitor.mode = detected;
						memoryMonitor.index = 0;
						memoryMonitor.count = 0;
						next = memoryMonitor.mode;
					}
					else
					{
						next = memoryMonitor.mode;
					}
				}
			}
		}
		// Rotation updates and logging happen only on a change of mode, not on every sample.
		if (next != previous)
		{
			boolean levelEnabled = controller.defaultSettings.getBoolean("levelEnabled");
			String previousName = ConstantLookups.getOrientationName(previous);
			String nextName = ConstantLookups.getOrientationName(next);
			Locale locale = Locale.US;
			Log.i(
				"MMPhysicalOrientation",
				"previous="
					+ previousName
					+ " resolved="
					+ nextName
					+ " gravityX="
					+ String.format(locale, "%.4f", gx)
					+ " gravityY="
					+ String.format(locale, "%.4f", gy)
					+ " gravityZ="
					+ String.format(locale, "%.4f", gz)
					+ " levelEnabled="
					+ levelEnabled
					+ " control_degrees="
					+ ConstantLookups.getRotationDegrees(next)
					+ " device_degrees="
					+ ((-ConstantLookups.getRotationDegrees(next) % 360 + 360)
					% 360));
			if (controller.viewfinder != null)
			{
				controller.viewfinder.animateControlRotation(ConstantLookups.getRotationDegrees(next));
			}
			if (controller.frameSink != null)
			{
				controller.frameSink.setDeviceRotation((-ConstantLookups
							.getRotationDegrees(next) % 360 + 360) % 360);
			}
		}
		
		boolean levelEnabled = controller.defaultSettings.getBoolean("levelEnabled");
		if (levelEnabled)
		{
			AngleRanges detector = controller.metadataBuilder;
			LevelIndicator indicator;
			if (Double.isFinite(gx) && Double.isFinite(gy) && Double.isFinite(gz))
			{
				double magnitude = Math.sqrt(gz * gz + (gy * gy + gx * gx));
				// A vector shorter than 0.5 g is not trusted for levelling, so the indicator is
				// hidden and the state is reset.
				if (magnitude < 0.5)
				{
					detector.counter = 0;
					indicator = null;
				}
				else
				{
					double nx = gx / magnitude;
					double ny = gy / magnitude;
					// Angle between gravity and the screen normal
					double tilt = Math.atan2(Math.hypot(nx, ny), Math.abs(gz / magnitude));
					int state = detector.counter;
					double exit = detector.exitThreshold;
					double enter = detector.enterThreshold;
					// Hysteresis: once in state 2, flat mode is kept up to exitThreshold; entering
					// it needs tilt within enterThreshold.
					double flatLimit = state == 2 ? exit : enter;
					double aligned = detector.alignedThreshold;
					if (tilt <= flatLimit)
					{
						detector.counter = 2;
						// In flat mode, hypot(nx, ny) equals sin(tilt), so dividing by sin(enter)
						// brings an offset on one axis to ±1 exactly at tilt enter. Values are
						// clamped, and the 0.001 floor keeps the divisor from nearing zero.
						double scale = Math.max(0.001, Math.sin(enter));
						indicator = new LevelIndicator(
							2,
							0.0F,
							(float) Math.min(1.0, Math.max(-1.0, nx / scale)),
							(float) Math.min(1.0, Math.max(-1.0, -ny / scale)),
							tilt <= aligned);
					}
					else
					{
						double angle = Math.atan2(nx, -ny);
						// Deviation from the nearest right angle, wrapped into [-pi, pi]
						double deviation;
						// The deviation is the angle minus the nearest multiple of pi/2. For
						// example, angle 1.65 gives rint(1.0504) = 1, so the deviation is about
						// 0.079 rad.
						for (deviation = angle - Math.rint(angle / (Math.PI / 2)) * (Math.PI / 2); deviation > Math.PI; deviation -= 2 * Math.PI)
						{
						}
						for (; deviation < -Math.PI; deviation += 2 * Math.PI)
						{
						}
						// Roll mode uses the same hysteresis: exitThreshold while already in state
						// 1, enterThreshold otherwise.
						double rollLimit = detector.counter != 1 ? enter : exit;
						if (!(Math.abs(deviation) > rollLimit))
						{
							detector.counter = 1;
							indicator = new LevelIndicator(1, (float) deviation, 0.0F, 0.0F, Math.abs(deviation) <= aligned);
						}
						else
						{
							detector.counter = 0;
							indicator = null;
						}
					}
				}
			}
			else
			{
				detector.counter = 0;
				indicator = null;
			}
			// A null indicator tells the viewfinder to draw no level.
			controller.frameProcessor = indicator;
		}
		else
		{
			// When the level is disabled, its state is cleared so that enabling it again starts
			// from state 0.
			controller.metadataBuilder.counter = 0;
			controller.frameProcessor = null;
		}
		
		if (controller.viewfinder != null)
		{
			// Grid and level state are pushed on every accepted sample, even when the orientation
			// did not change.
			controller.viewfinder.applyLevelState(
				controller.defaultSettings.getBoolean("gridEnabled"),
				levelEnabled,
				true,
				controller.frameProcessor);
		}
	}
}
