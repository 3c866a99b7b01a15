package com.melnevik.smart.data;

/**
 * One user bound to the current host: the phone number (user id), "1" when the user is the
 * host's admin ("0" otherwise), and the user's label for the host.
 */
public class FamilyMemberNode {

	private String cellphone;
	private String isAdmin;
	private String relation;

	public FamilyMemberNode(String cellphone, String isAdmin, String relation) {
		this.cellphone = cellphone;
		this.isAdmin = isAdmin;
		this.relation = relation;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getIsAdmin() {
		return isAdmin;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}
}
