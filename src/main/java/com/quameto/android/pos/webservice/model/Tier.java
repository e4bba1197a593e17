/*
 * Tier ordered by ascending limit (5 before 10); both limits must be non-null, because they are
 * unboxed.
 */
package com.quameto.android.pos.webservice.model;

public class Tier implements Comparable<Tier>{
	
	public String name;
	public Long limit;
	
	@Override
	public int compareTo(Tier tier) {
		if(this.limit < tier.limit){
			return -1;
		}else if(this.limit > tier.limit){
			return 1;
		}else{
			return 0;
		}
	}

}
