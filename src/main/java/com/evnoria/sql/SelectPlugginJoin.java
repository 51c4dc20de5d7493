package com.evnoria.sql;

/**
 * A join condition of a select: a column of one mapped table equal to a column of another, or to
 * a literal value. The join is added to the first table, whose "left outer join ... on" clause
 * it becomes part of.
 */
public class SelectPlugginJoin {

	final SelectPlugginTable table1;
	final String column1;
	final SelectPlugginTable table2;
	final String column2;
	final String literal;
	/**
	 * When isLiteral is set, literal is used and table2 and column2 are null; otherwise literal is
	 * null.
	 */
	final boolean isLiteral;

	public SelectPlugginJoin(SelectPlugginTable table1, String column1, SelectPlugginTable table2, String column2) {
		this.table1 = table1;
		this.column1 = column1;
		this.table2 = table2;
		this.column2 = column2;
		this.literal = null;
		this.isLiteral = false;
		// All fields are set before the join registers itself, so table1 sees a complete join.
		table1.addJoin(this);
	}

	public SelectPlugginJoin(SelectPlugginTable table1, String column1, String literal) {
		this.table1 = table1;
		this.column1 = column1;
		this.table2 = null;
		this.column2 = null;
		this.literal = literal;
		this.isLiteral = true;
		table1.addJoin(this);
	}
}
