package conflicts;

/**
 * Bounds of a cluster: l..r is the window shared by all its mappings, ll..rr the span of their
 * reads and ranMin..ranMax the allowed deletion size. Cluster.add only narrows them, so a new
 * Trapezoid starts at the extremes that the first add overwrites.
 */
public class Trapezoid implements Cloneable{
	
	public int l = Integer.MIN_VALUE;
	public int r = Integer.MAX_VALUE;
	public int ll = Integer.MAX_VALUE;
	public int rr = Integer.MIN_VALUE;
	public int ranMin = Integer.MIN_VALUE;
	public int ranMax = Integer.MAX_VALUE;
	
	public Trapezoid(){
	}
	
	/**
	 * Bounds of the mappings in text (the format of new Mappings(String)), narrowed by the rules
	 * of Cluster.add with the two shifts.
	 */
	public Trapezoid(String text,int minShift,int maxShift){
		new Cluster(new Mappings(),this).addAll(new Mappings(text), minShift, maxShift);
	}
	
	/**
	 * Independent copy; the bounds are plain ints.
	 */
	public Trapezoid clone(){
		try{
			return (Trapezoid) super.clone();
		}catch(CloneNotSupportedException e){
			throw new AssertionError(e);
		}
	}
	
}
