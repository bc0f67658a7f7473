package app.audio.effect;

public class FadeEnvelopeEffect extends AudioEffect {

	public int fadeInSamples;

	public int fadeOutSamples;

	public float startGain;

	public float endGain;

	/**
	 * Three sections: a fade from startGain up to endGain, a sustain at endGain, then a fade back
	 * to startGain.
	 */
	public void applyFades(int[] samples,int offset,int endIndex,int sr) {
		float gain;
		float a;
		int totalLength=endIndex-offset;
		int fadeInSamp= fadeInSamples;
		int fadeOutSamp = fadeOutSamples;

		// Fades of 30 and 30 over 50 samples become 25 and 25. With an odd length, the middle
		// sample stays in the sustain.
		if(fadeInSamp + fadeOutSamp > totalLength){
			// fades do not fit: both get half of the length
			fadeInSamp= totalLength/2;
			fadeOutSamp = fadeInSamp;
		}
		
		float x=0.0f;

		float startG = startGain;
		float endG = endGain;
		
		
		//ramp up ,fade in part
		for(int i=offset;i<offset+fadeInSamp;i++){
			// x is divided by fadeInSamp, so it stays below 1 and the last faded sample stops just
			// short of endGain. With fadeInSamp 0 this loop does not run.
			x = (i - offset)/(fadeInSamp*1.0f);
			if(x<0.0f){x=0.0f;}
			else if(x>1.0f){x=1.0f;}
			
			// hermit interpolation for ramp
			a = (x*x*(3-2*x));
			
			gain=(startG + a * (endG - startG));
			
			samples[i] = (int) (samples[i]*gain);
		}

		//sustain part
		// end fade in in endOffsets
		int endIndexFadeIn=offset+fadeInSamp;

        int startIndexFadeOut= endIndex-fadeOutSamp;

        // Empty when the two fades meet.
        for(int i=endIndexFadeIn;i<startIndexFadeOut;i++){
			samples[i] = (int) (samples[i]*endG);
		}
		
		//fade out in first out samples
		for(int i=startIndexFadeOut;i<endIndex;i++){
			x = (i -startIndexFadeOut)/(fadeOutSamp*1.0f);
			if(x<0.0f){x=0.0f;}
			else if(x>1.0f){x=1.0f;}
			
			// hermit interpolation for fade out, start and end interchanged
			a = (x*x*(3-2*x));
			
			// Starts at endGain and moves toward startGain, the mirror of the fade in.
			gain=(endG + a * (startG - endG));

			
			samples[i] = (int) (samples[i]*gain);
		}
	}
	
	
	
}
