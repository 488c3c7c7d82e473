package conflicts;

import raldeVex.Types;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * fst and snd are the inner positions of the left and right read; parsed input requires fst <=
 * snd.
 */
public class Mapping extends Pair<Integer, Integer> implements Comparable<Object>{
	
	public String id;
	public Double quality;
	
	public short readLen = -1; // only set by initializing mappings with a file
	
	
	public byte setID = -1;// 0 for normal reads // 1 for mate pair reads
	public byte chr;// chromosome number (X == -1, Y == -2)

	private Types.MappingType type = Types.MappingType.DEFAULT;
	
	
	/**
	 * null,null mapping would result in an unsupported tree-structure ;)
	 * @param fst
	 * @param snd
	 * @param id
	 * @param quality
	 * @param readLen
	 */
	public Mapping(Integer fst, Integer snd,String id,Double quality,short readLen){
		this(fst, snd, id, quality, readLen, (byte)-1, (byte)-1);
	}
	
	public Mapping(Integer fst, Integer snd,String id,Double quality,short readLen, byte chr){
		this(fst, snd, id, quality, readLen, (byte) -1, chr);
	}
	
	public Mapping(Integer fst, Integer snd,String id,Double quality,short readLen, byte setID, byte chr){
		super(fst, snd);
		
		this.id = id;
		this.quality = quality;
		
		this.readLen = readLen;
		this.setID = setID;
		
		this.chr = chr;
	}
	
	/**
	 * @return X for -1, Y for -2, otherwise the number
	 */
	public String getChrString(){
		return convertChromosome(chr);
	}
	
	public byte getChrNumber(){
		return chr;
	}
	
	/**
	 * The x/y suffix test runs first, so "chrX" gives -1 and "chr7" gives 7; other text, or
	 * numbers outside -128..127, makes parseByte throw NumberFormatException.
	 */
	public static byte convertChromosome(String chr){
		byte ret;
		if(chr.toLowerCase().endsWith("x")){
			ret = -1;
		}else if(chr.toLowerCase().endsWith("y")){
			ret = -2;
		}else if(chr.toLowerCase().startsWith("chr")){
			ret = Byte.parseByte(chr.substring(3));
		}else {
			ret = Byte.parseByte(chr);
		}
		return ret;
	}
	
	public static String convertChromosome(byte chr){
		switch (chr) {
			case -2:
				return "Y";
			case -1:
				return "X";
			default:
				return Byte.toString(chr);
		}
	}
	
	
	public String toString(){
		return id+","+fst+","+snd+","+readLen+","+getLength()+","+quality;
	}
	
	public int getLength(){
		// fst=100, snd=400, readLen=50 gives 400-100-1+100 = 399.
		return snd-fst - 1+2*readLen;// minus one because min-pos and max-pos can (and will) be equal
	}
	
	/**
	 * Ordering and equality use only id; equals throws ClassCastException for a non-Mapping
	 * argument.
	 */
	public int compareTo(Object o1){
		return this.id.compareTo(((Mapping)o1).id);
	}
	
	public boolean equals(Object o1){
		return this.id.equals(((Mapping)o1).id);
	}
	
	public void writeGASV(BufferedWriter bw){
		try{
			// Left read spans fst-readLen+1..fst on +, right read snd..snd+readLen-1 on -; chr is
			// written as its raw number, so X and Y appear as -1 and -2.
			String u = id+"\t"+chr+"\t"+(fst-readLen+1)+"\t"+fst+"\t+\t"
					+chr+"\t"+snd+"\t"+(snd+readLen-1)+"\t-";
			if(bw == null)
				System.out.println(u);
			else
				bw.write(u+"\n");
		}catch(IOException e){
			System.err.println("*** error in Mappings.java -> writeGASV");
			e.printStackTrace();
			System.exit(1);
		}
	}

	public Types.MappingType getType() {
		return type;
	}

	public void setType(Types.MappingType type) {
		this.type = type;
	}
	
}
