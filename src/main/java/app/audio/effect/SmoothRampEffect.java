/*
 * Scales samples from offset to endIndex by a gain eased from startGain to endGain with smoothstep
 * x*x*(3-2x). With 5 samples, the middle one has x = 2/4 = 0.5 and gets the mean gain.
 */
package app.audio.effect;

public class SmoothRampEffect extends AudioEffect {
	public float startGain;
	public float endGain;
	
	
	@Override
	public void apply(int[] samples,int offset,int endIndex) {
		float gain;
		float a;
		int ncount=endIndex-offset;
		
		float x;
		for(int i=offset;i<endIndex;i++){
			x = (i - offset)/((ncount-1)*1.0f);
			if(!(x>0.0f)){x=0.0f;} // NaN too: a one-sample range gets startGain
			else if(x>1.0f){x=1.0f;}
			
			// hermit interpolation for smoothstep
			a = (x*x*(3-2*x));
			
			gain=(startGain+a*(endGain-startGain));
			samples[i] = (int) (samples[i]*gain);
		}
	}

	
	
}
