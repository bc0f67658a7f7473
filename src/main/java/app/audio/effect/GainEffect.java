/*
 * Multiplies every sample from offset up to endIndex by one fixed gain, truncating to int.
 */
package app.audio.effect;

public class GainEffect extends AudioEffect {
	public float gain;
	
	
	@Override
	public void apply(int[] samples,int offset,int endIndex) {
		for(int i=offset;i<endIndex;i++){
			samples[i]=(int) (samples[i]*this.gain);
		}
	}
	
	
	
}
