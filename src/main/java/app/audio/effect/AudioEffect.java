/*
 * Base effect holding a start and end sample position with fade-in and fade-out lengths, from
 * which fade boundaries and sustain length are derived. Effects sort by start and can be chained
 * through next and previous; apply does nothing here and subclasses override it.
 */
package app.audio.effect;

public class AudioEffect implements Comparable<AudioEffect> { 
	
	public int start;// start of effect
	public int end;
	
	public int fadeIn;//left fade
	public int fadeOut;//right fade
 	
	public AudioEffect next=null;
	public AudioEffect previous=null;
	public int order;
	public int type;
	public AudioEffect() {
	}
	
	/*
	 * orders effects by their start
	 */
	@Override
	public int compareTo(AudioEffect other) {

		return this.start-other.start;
	}
	
	/*
	 * range of effect
	 */
	public void setRange(int start,int end) {
		this.start=start;
		this.end=end;
	}
	
	public int getFadeOutStart(){
		return end-fadeOut;
	}
	
	public int getFadeInEnd(){
		return start+fadeIn;
	}
	
	public int getSustainLength(){
		// This can go negative when the fades overlap: start 0, end 100, fadeIn 60 and fadeOut 60
		// give 40 - 60 = -20.
		return getFadeOutStart()-getFadeInEnd();
	}
	
	public int getType(){
		// Type codes come from the runtime class: SmoothRamp 0, Gain 1, SmoothStep 2, Trim 4, any
		// other 3. The type field is not read.
		if(this instanceof SmoothRampEffect){
			return 0;
		}else if(this instanceof SmoothStepEffect){
			return 2;
		}else if(this instanceof GainEffect){
			return 1;
		}else if(this instanceof TrimEffect){
			return 4;
		}
		
		
		
		return 3;
	}
	
	public int getLength(){
		return end-start;
	}
	
	/*
	 * caps the fade-in, or else the fade-out, at the effect length
	 */
	public void setFades(int fadeIn,int fadeOut) {
		this.fadeIn = fadeIn;
		this.fadeOut = fadeOut;
		int len = end-start;
		if(fadeIn>len){
			this.fadeIn=len;
		}else if(fadeOut>len){
			this.fadeOut=len;
		}
		
		
				
	}
	
	
	public void apply(int[] samples,int offset,int endIndex) {
	}
	
	
}
