package conflicts;

import java.util.ArrayList;

/**
 * A set of mappings plus a Trapezoid bounding the positions they allow, with ranMin/ranMax as the
 * allowed length range; every add only narrows these bounds.
 */
public class Cluster implements Comparable<Object>{
	
	
	public int id;
	public boolean isBiChr=false;
	public Mappings mappings;
	public Trapezoid trapezoid;

	
	public Cluster(){
		mappings = new Mappings();
		trapezoid = new Trapezoid();
	}
	
	public void XCluster(String text,int id){
		mappings = new Mappings(text);
		this.id = id;
	}
	
	public Cluster(Mappings mappings,Trapezoid trapezoid){
		this.mappings = mappings;
		this.trapezoid = trapezoid;
	}
	
	
	/**
	 * 	initialize cluster with given mappings, boundaries and ran-min/max
	 * @param text : the mappings
	 * @param id : cluster id
	 */
	public Cluster(String text,int id,int minShift,int maxShift){
		mappings = new Mappings(text);
		trapezoid = new Trapezoid(text, minShift, maxShift);
		this.id = id;
	}
	
	
	public int size(){
		return mappings.size();
	}

	
	/**
	 * Mappings.clone is an ArrayList clone, so the copy holds the same Mapping objects as this
	 * cluster.
	 */
	public Cluster clone(){
		Cluster c = new Cluster(mappings.clone(),trapezoid.clone());
		c.id = this.id;
		c.isBiChr = isBiChr;
		return c;
	}
	
	
	/**
	 * 	adds a mapping to cluster
	 * @return false if the modifications did result in an illegal cluster
	 */
	public boolean add(Mapping m,int minShift,int maxShift){
		
		
		// add
		mappings.add(m);
		// l grows to the largest fst and r shrinks to the smallest snd, so (l, r) is the window
		// shared by all mappings; fst 100 and 120 with snd 500 and 480 give l=120, r=480.
		trapezoid.l = Math.max(trapezoid.l, m.fst);
		trapezoid.r = Math.min(trapezoid.r, m.snd);
		trapezoid.ll = Math.min(trapezoid.ll, m.fst - m.readLen + 1);// returns a number that can be positive or negative it is the start of the read and not the min-pos
		trapezoid.rr = Math.max(trapezoid.rr, m.snd + m.readLen -1);// The same
		// Each mapping caps the length range; length 650 with minShift 100 and maxShift 300 gives
		// ranMax at most 550 and ranMin at least 350.
		trapezoid.ranMax = Math.min(trapezoid.ranMax, m.getLength() - minShift);
		trapezoid.ranMin = Math.max(trapezoid.ranMin, m.getLength() - maxShift);
		// A range cannot exceed the open gap between l and r.
		trapezoid.ranMax = Math.min(trapezoid.ranMax, trapezoid.r - trapezoid.l -1);
			
		
		// check cluster for potential merging
		if(trapezoid.ranMin > trapezoid.ranMax)
			return false;
		// The mapping stays added even when false is returned.
		if(trapezoid.r - trapezoid.l -1 < trapezoid.ranMin)
			return false;
		return true;
	
	}
	
	/**
	 * 	add all new mappings to cluster and recompute trapezoid
	 * (only mappings are added, but never removed => trapezoid can only get smaller)
	 */
	public void addAll(ArrayList<Mapping> newMappings,int minShift,int maxShift){
		// recompute mappings
		for(Mapping m : newMappings)
			add(m,minShift,maxShift);
	}

	
	/**
	 * restricted addAll to check for legal merging
	 * @return illegal? false : true
	 */
	public static boolean refine(Cluster c,ArrayList<Mapping> mappings,int minShift,int maxShift){
		// recompute mappings
		for(Mapping m : mappings)
			if( !c.add(m,minShift,maxShift) )
				return false;
		// Reached only if every mapping kept the cluster legal; on failure the loop stops and
		// later mappings are not added.
		return true;
	}
	
	/**
	 * 	refines this cluster by considering other overlapping clusters
	 * 
	 * @param clusters: all overlapping cluster (r-l) is within cluster.ll,cluster.rr
	 * 1. there are no mappings between left and right parts
	 * 2. a left and right part mapping share a common partner
	 */
	public void refineByOuterClusters(ArrayList<Cluster> clusters){
		
		for(Cluster c : clusters){
			// A cluster starting left of ll pushes l to its rr; otherwise one ending past rr pulls
			// r to its ll; a cluster doing neither changes nothing.
			if(c.trapezoid.ll < trapezoid.ll)
				trapezoid.l = Math.max(trapezoid.l, c.trapezoid.rr);
			else if(c.trapezoid.rr > trapezoid.rr)
				trapezoid.r = Math.min(trapezoid.r, c.trapezoid.ll);
		}
		
		// update	
		trapezoid.ranMax = Math.min(trapezoid.ranMax, trapezoid.r - trapezoid.l -1);
		// An empty range ends the whole process.
		if(trapezoid.ranMax < trapezoid.ranMin){
			System.err.println("ERROR!!! cluster.refineByOuterClusters!");
			System.out.println("this: " + trapezoid.ll + " " + trapezoid.l + " " + trapezoid.r + " " + trapezoid.rr + " " + trapezoid.ranMin + " " + trapezoid.ranMax);
			for(Cluster c : clusters)
				System.out.println("c: " + c.trapezoid.ll + " " + c.trapezoid.l + " " + c.trapezoid.r + " " + c.trapezoid.rr + " " + c.trapezoid.ranMin + " " + c.trapezoid.ranMax);
			System.exit(1);
		}
		
	}
	
	/**
	 * refines boundries of 'this' 
	 * @param mappings, are at least long this// mappings are all unique also true for refineByOuterClusters
	 */
	public void refineByOuterMappings(ArrayList<Mapping> mappings){
		
		for(Mapping m : mappings){
			// Same left/right split as refineByOuterClusters, using each mapping's read spans.
			if(m.fst - m.readLen < trapezoid.ll)// mapping is on the left side
				trapezoid.l = Math.max(trapezoid.l, m.snd + m.readLen -1);
			else if(m.snd + m.readLen > trapezoid.rr)// mapping is on the right side
				trapezoid.r = Math.min(trapezoid.r, m.fst - m.readLen +1);
		}
		
		// update	
		trapezoid.ranMax = Math.min(trapezoid.ranMax, trapezoid.r - trapezoid.l -1);
		if(trapezoid.ranMax < trapezoid.ranMin){
			System.out.println("ERROR!!! cluster.refineByOuterMappings!");
			for(Mapping m : mappings)
				System.out.println(m.fst - m.readLen+1 + " " + m.fst + " " + m.snd+ " " + (m.snd + m.readLen -1));
			System.exit(1);
		}
		
	}

	
	public String toString(){
		return id +": " + trapezoid.ll + " " + trapezoid.l + " " + trapezoid.r + " " + trapezoid.rr + " " + trapezoid.ranMin + " " + trapezoid.ranMax;
	}


	/**
	 * Orders by id only; a non-Cluster argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return id - ((Cluster)o).id ;
	}
	
}
