/*
 * Blinks the temperature readout of every display in alarm and plays a sound, driven by a JavaFX
 * AnimationTimer. The list of alarming displays is static, so every instance shares it, and access
 * to it is synchronized on the list itself. addController starts the timer when it is stopped, and
 * removeController stops it once the list empties. Removing a display also restores its full
 * opacity.
 */
package ru.lanvilio.apps.tma.tasks;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javafx.animation.AnimationTimer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;

public class AlarmTimer {
	public static final String alarmSoundFile = "/ru/lanvilio/apps/tma/resources/AlarmSound2.wav";
    private final 		AnimationTimer	alarmTimer;
    private 			boolean			stopped = true;
    private 	static List<TempMeterDisplayController> alarmingControllers = new LinkedList<TempMeterDisplayController>();
    /**
     * nextTime is the earliest wall-clock millisecond for the next blink step. Zero lets the first
     * frame act at once.
     */
    private				long			nextTime = 0;
    private				boolean			lightOn = false;
    
	/*
	 * blink the temperature of every alarming display every 500 ms
	 * and play the alarm sound on every second blink
	 */
	public AlarmTimer() {
		
		alarmTimer		= new AnimationTimer() {

			@Override
			public void handle(long now) {
				if (!alarmingControllers.isEmpty()) {
					long currTime = System.currentTimeMillis();

					// handle runs every frame, so this gate allows one step per 500 ms. One step
					// hides the readings; the next shows them again and plays the sound. This
					// gives one full cycle and one sound per second.
					if (nextTime <= currTime) {
						synchronized (alarmingControllers) {
							for (TempMeterDisplayController controller: alarmingControllers) {
								if (lightOn)
									controller.setTempOpacity(1.0);
								else
									controller.setTempOpacity(0.0);
							}
						}
						if (lightOn) {
							playAlarmSound(alarmSoundFile);
							lightOn = false;
						} else {
							lightOn = true;
						}
						nextTime = currTime + 500;
					}					
				} else
					nextTime = 0L;
			}

		};
	}
	
	public void addController(final TempMeterDisplayController controller) {
		synchronized (alarmingControllers) {
			alarmingControllers.add(controller);
			// stopped belongs to the instance, so start is called only when this instance's timer
			// is not already running.
			if (stopped) {
				alarmTimer.start();
				stopped = false;
			}
		}
	}
	
	public void removeController(final TempMeterDisplayController controller) {
		synchronized (alarmingControllers) {
			alarmingControllers.remove(controller);
			if (alarmingControllers.isEmpty() && !stopped) {
				alarmTimer.stop();
				stopped = true;
			}
			//ensure that visual element has original state
			controller.setTempOpacity(1.0);
		}
	}
	
	public boolean controllerRegistered(final TempMeterDisplayController controller) {
		synchronized (alarmingControllers) {
			return alarmingControllers.contains(controller);
		}
	}
	
    private void playAlarmSound(String soundWav) {
        try {
            try (
                    // Open an input stream  to the audio file.
                    final InputStream in = getClass().getResourceAsStream(soundWav)
            		) {
            	// Buffer the input stream for the audio system.
            	final InputStream bufferedIn = new BufferedInputStream(in);
            	// A fresh Clip is taken for each play, and the listener closes it once playback
            	// stops.
            	final Clip clip = (Clip)AudioSystem.getLine(new Line.Info(Clip.class));

            	clip.addLineListener(new LineListener() {
           		 
                    @Override
                    public void update(LineEvent event) {
                        LineEvent.Type type = event.getType();
                        if (type == LineEvent.Type.STOP) {
                            clip.close();
                        }
                    }
                });
        
            	try (final AudioInputStream audioIn = AudioSystem.getAudioInputStream(bufferedIn)) {
            		clip.open(audioIn);
            		clip.start();
            	} catch (final Exception e) {
            		// If the audio cannot be decoded or the clip cannot be opened, the clip is
            		// closed here, since playback never started.
            		clip.close();
            	}
           }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
