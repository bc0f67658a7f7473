/*
 * Deletes indices offset up to endIndex from parallel sample and gain arrays and packs the
 * remaining values to the front. The arrays keep their length, so their last endIndex-offset slots
 * hold their old values. gains must be at least as long as samples.
 */
package app.audio.effect;

public class TrimEffect extends AudioEffect {

	public TrimEffect(int start,int end) {
		this.start = start;
		this.end = end;
	}

	public void removeRange(int[] samples,float[] gains,int offset,int endIndex) {
		
		int[] newSamples =new int[samples.length-(endIndex-offset)];
		
		float[] newGains =new float[samples.length-(endIndex-offset)];
		
		int nindex=0;
		for(int i=0;i<samples.length;i++){
			if(i>=offset && i< endIndex){// remove these part
				
			}else{
				newSamples[nindex]=samples[i];
				newGains[nindex] = gains[i];
				nindex++;
			}
		}
		
		//copy genereated sample indexes
		System.arraycopy(newSamples, 0, samples, 0, newSamples.length);
		
		//copy genereated gains
		System.arraycopy(newGains, 0,gains, 0, newGains.length);
	}
	
	
	
	
	@Override
	public int getSustainLength(){
		return getFadeOutStart() 
				- getFadeInEnd();
	}
}
