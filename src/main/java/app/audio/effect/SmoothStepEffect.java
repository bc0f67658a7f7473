/*
 * Eases the gain from startGain at offset to endGain at endIndex-1 by smoothstep. With 3 samples x
 * is 0, 0.5 and 1, so the gains are start, their mean, then end.
 */
package app.audio.effect;

public class SmoothStepEffect extends AudioEffect {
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
			a = ((x*x)*(3-2*x));
			
			gain=(startGain + a * (endGain - startGain));
			samples[i] = (int) (samples[i]*gain);
		}
	}

	
	
}
