/*
 * Flags per sensor type: present on the device, wanted, and currently listened to.
 */
package slide.carFrenzy;

class SensorState{
	public boolean IsAvailable=false;
	public boolean IsNeeded=false;
	public boolean IsRunning=false;
}
