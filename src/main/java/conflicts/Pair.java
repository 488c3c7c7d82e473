package conflicts;

/**
 * Two values, read and written as the public fields fst and snd.
 */
public class Pair<A, B> {
	
	public A fst;
	public B snd;
	
	public Pair(A fst, B snd){
		this.fst = fst;
		this.snd = snd;
	}
	
}
