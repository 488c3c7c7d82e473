/*
 * Builds a list of Mapping from one space-separated text, where each record takes nine tokens and
 * a token "END" ends the list. Tokens 0, 3, 6, 7 and 8 of a record give id, fst, snd, read length
 * and quality. Any parse error, or a record with fst greater than snd, ends the program. sort
 * orders by chromosome, then fst.
 */
package conflicts;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Mappings extends ArrayList<Mapping> implements Comparable<Object> {

	private static final long serialVersionUID = 1L;
	
	
	public Mappings(){
		super();
	}
	
	/**
	 * Initializes one cluster
	 * 
	 */
	public Mappings(String cmap){
		try{
			if(cmap == null || cmap.length() ==0)
				return;
			String[] elems = cmap.split(" ");
			// n steps nine tokens per record; if "END" never falls on a record start, indexing
			// fails and the catch exits.
			for(int n = 0;!elems[n].equals("END");n+=9){
				Integer fst = Integer.parseInt(elems[n+3]);
				Integer snd = Integer.parseInt(elems[n+6]);
				String id = elems[n];
				short rLen = (short)Integer.parseInt(elems[n+7]);
				Double quality = Double.parseDouble(elems[n+8]);
				add(new Mapping(fst, snd, id, quality, rLen));
				// Runs after add, but exit stops the program either way.
				if(fst.intValue() > snd.intValue()){// correct sorting is only supported with this here
					System.err.println("*** Unexpected input! l>r in line:");
					System.err.println(cmap);
					System.exit(1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	

	/**
	 * Initializes, only adds mappings with a quality of at least minQuality
	 * 
	 */
	public Mappings(String cmap,double minQuality){
		try{
			String[] elems = cmap.split(" ");
			for(int n = 0;!elems[n].equals("END");n+=9){
				Double quality = Double.parseDouble(elems[n+8]);
				// Quality is parsed first, so records below minQuality skip parsing their other
				// fields.
				if(quality >= minQuality){
					Integer fst = Integer.parseInt(elems[n+3]);
					Integer snd = Integer.parseInt(elems[n+6]);
					String id = elems[n];
					short rLen = (short)Integer.parseInt(elems[n+7]);
					add(new Mapping(fst, snd, id, quality, rLen));
					if(fst.intValue() > snd.intValue()){// correct sorting is only supported with this here
						System.err.println("*** Unexpected input! l>r in line:");
						System.err.println(cmap);
						System.exit(1);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public void sort(){
		Collections.sort(this, new Comparator<Mapping>() {

			public int compare(Mapping o1, Mapping o2) {
				// Chromosome bytes compare first, so X (-1) and Y (-2) sort before numbered
				// chromosomes.
				if(o1.chr != o2.chr)
					return o1.chr-o2.chr;
				return o1.fst-o2.fst;
			}
		});
	}
	
	public int compareTo(Object o){
		return this.toString().compareTo(o.toString());
	}
	
	public Mappings clone(){
		// Shallow copy: both lists share the same Mapping objects.
		return (Mappings) super.clone();
	}
	
	public void writeGASV(BufferedWriter bw){
		for(Mapping m : this)
			m.writeGASV(bw);
	}
	
	public String getChr(){
		// Uses the first mapping's chromosome, or "-" when the list is empty.
		if(this.isEmpty())
			return "-";
		else
			return get(0).getChrString();
	}
	
}
