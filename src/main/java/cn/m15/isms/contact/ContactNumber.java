/*
 * One phone number of a ContactItem; index starts at -1 and type at 0.
 */
package cn.m15.isms.contact;

public final class ContactNumber {

	public int type;
	public int index;
	public String number;
	
	public ContactNumber() {
		this.index = -1;
		this.type = 0;
	}

}
