/*
 * Ties one cluster to lists of mappings sorted into separate roles, for counting and ordering.
 * getAllMappings and size both use only the supporting, conflicting-block and
 * non-conflicting-block lists plus the optional concordants; size also adds the cluster's mapping
 * count. compareTo ranks components by that size, largest first.
 */
package conflicts;

import java.util.ArrayList;

public class Component implements Comparable<Object>{
	
	Cluster cluster;
	ArrayList<Mapping> supNormal;
	ArrayList<Mapping> confBlockNormal;
	ArrayList<Mapping> confSplitNormal;
	ArrayList<Mapping> noConfNormalSplit;
	ArrayList<Mapping> noConfNormalBlock;
	
	/**
	 * Stays null until set elsewhere; getAllMappings and size treat null as empty.
	 */
	ArrayList<Mapping> concordants=null;
	
	/**
	 * initializes all array lists
	 */
	public Component(Cluster cluster){
		supNormal = new ArrayList<Mapping>();
		confBlockNormal = new ArrayList<Mapping>();
		confSplitNormal = new ArrayList<Mapping>();
		noConfNormalSplit = new ArrayList<Mapping>();
		noConfNormalBlock = new ArrayList<Mapping>();
		this.cluster = cluster;
	}
	public Component(){
		supNormal = new ArrayList<Mapping>();
		confBlockNormal = new ArrayList<Mapping>();
		confSplitNormal = new ArrayList<Mapping>();
		noConfNormalSplit = new ArrayList<Mapping>();
		noConfNormalBlock = new ArrayList<Mapping>();
	}
	
	/**
	  * returns all normal mappings and, if present, the concordants
	  */
	public ArrayList<Mapping> getAllMappings(){
		// The shallow clone keeps addAll from changing supNormal; both split lists are left out.
		ArrayList<Mapping> ret = (ArrayList<Mapping>) supNormal.clone();
		ret.addAll(confBlockNormal);
		ret.addAll(noConfNormalBlock);
		if(concordants != null)
			ret.addAll(concordants);
		return ret;
	}
	
	
	/**
	 * 	Mappings + concordants
	 */
	public Integer size(){
		return noConfNormalBlock.size()+confBlockNormal.size()+supNormal.size()+(concordants==null?0:concordants.size()) + (cluster==null?0:cluster.size()) ;
	}
	
	
	public int compareTo(Object o){
		Integer o1 = size();
		Integer o2 = ((Component)o).size();
		// Negating the difference sorts descending: sizes 5 and 3 give -2, so the larger comes
		// first.
		return -(o1.intValue()-o2.intValue());
	}
	
}
